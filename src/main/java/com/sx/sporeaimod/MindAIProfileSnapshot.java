package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import java.util.List;
import java.util.UUID;

/**
 * What a player sees of a mind's AI profile selection. Blank profile ids inherit the global
 * settings; the display names of a selected profile are blank when it no longer exists. No API key
 * leaves the server.
 */
public record MindAIProfileSnapshot(UUID mindId, String mindName, long revision,
                                    String providerProfileId, String requestProfileId,
                                    String providerDisplayName, String providerPublicModelName,
                                    String requestDisplayName, boolean archived, boolean editable,
                                    MindAIProfilePermissionMode permissionMode,
                                    List<ProviderOption> providerOptions, List<RequestOption> requestOptions) {
    public record ProviderOption(String profileId, String displayName, String publicModelName) {
    }

    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
    }

    public MindAIProfileSnapshot {
        providerOptions = List.copyOf(providerOptions);
        requestOptions = List.copyOf(requestOptions);
    }
}
