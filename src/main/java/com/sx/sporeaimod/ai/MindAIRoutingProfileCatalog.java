package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server's registered profiles, by id (sorted). A provider profile says where a mind's requests
 * go; a request profile caps a request's output tokens.
 */
public record MindAIRoutingProfileCatalog(Map<String, ProviderProfile> providerProfiles,
                                          Map<String, RequestProfile> requestProfiles) {
    public static final MindAIRoutingProfileCatalog EMPTY = new MindAIRoutingProfileCatalog(Map.of(), Map.of());

    /** providerPreset: DEEPSEEK, ZHIPU, ..., CUSTOM. apiKey stays on the server. */
    public record ProviderProfile(String id, String displayName, String publicModelName, String providerPreset,
                                  String apiUrl, String model, String apiKey) {
        public boolean hasApiKey() {
            return apiKey != null && !apiKey.isBlank();
        }
    }

    /** maxOutputTokensCap: at most this many output tokens per request; 0 or less for no cap. */
    public record RequestProfile(String id, String displayName, int maxOutputTokensCap) {
    }

    public MindAIRoutingProfileCatalog {
        providerProfiles = Collections.unmodifiableMap(new TreeMap<>(providerProfiles));
        requestProfiles = Collections.unmodifiableMap(new TreeMap<>(requestProfiles));
    }

    public ProviderProfile provider(String id) {
        return id == null || id.isBlank() ? null : providerProfiles.get(id);
    }

    public RequestProfile request(String id) {
        return id == null || id.isBlank() ? null : requestProfiles.get(id);
    }
}
