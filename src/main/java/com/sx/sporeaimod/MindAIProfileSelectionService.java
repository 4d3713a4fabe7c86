/*
 * Validates and applies a player's provider/request profile choice for one mind and builds the
 * MindAIProfileSnapshot the player is shown. mutateSelection first checks the id format, then
 * takes a snapshot, which also settles view rights, archive state and edit rights. Only after that
 * does it compare revisions and look the ids up in the routing catalog. When every check passes it
 * writes HiveWorldData and pushes the selection to MindAIRoutingRuntime, answering with a snapshot
 * taken after that write.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and changes a mind's provider/request profile selection (saved in HiveWorldData with a
 * revision). A change names the revision it was based on and is refused as STALE_REVISION when the
 * selection moved on meanwhile.
 */
public final class MindAIProfileSelectionService {
    private MindAIProfileSelectionService() {
    }

    /** Trims; null becomes "". */
    public static String normalizeProfileId(String value) {
        // Example: "  fast " becomes "fast", and "   " becomes "", which then means inherit.
        return value == null ? "" : value.trim();
    }

    /** Blank ids inherit the global settings; others must name registered profiles. */
    public static MindAIProfileMutationResult mutateSelection(ServerPlayer player, UUID mindId, String providerProfileId,
                                                              String requestProfileId, long expectedRevision) {
        if (player == null || mindId == null || providerProfileId == null || requestProfileId == null) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.INVALID_REQUEST, null);
        }
        String provider = normalizeProfileId(providerProfileId);
        String request = normalizeProfileId(requestProfileId);
        // && binds tighter than ||, so this reads as (provider set and malformed) or (request set
        // and malformed); blank ids skip the format check. Running it before snapshot keeps
        // malformed ids from reaching any world data.
        if (!provider.isEmpty() && !MindAIRoutingProfileConfig.isValidProfileId(provider)
                || !request.isEmpty() && !MindAIRoutingProfileConfig.isValidProfileId(request)) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.INVALID_REQUEST, null);
        }
        MindAIProfileSnapshot current = snapshot(player, mindId);
        // snapshot returns null when canView fails, so a mind the player cannot see is reported as
        // not found rather than as forbidden.
        if (current == null) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND, null);
        }
        if (current.archived()) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.ARCHIVED_MIND, current);
        }
        if (!current.editable()) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.NO_PERMISSION, current);
        }
        // Checked after the archive and permission checks, so a client only gets STALE_REVISION
        // when the change could otherwise be made. The failure carries current so the client can
        // retry against the new revision.
        if (current.revision() != expectedRevision) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.STALE_REVISION, current);
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        // The format check above does not prove that a profile exists; this catalog lookup does,
        // and a profile removed from the config fails here as PROFILE_NOT_FOUND.
        if (!provider.isEmpty() && catalog.provider(provider) == null
                || !request.isEmpty() && catalog.request(request) == null) {
            return MindAIProfileMutationResult.fail(MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND, current);
        }
        MindAIRoutingSelection next = new MindAIRoutingSelection(provider, request);
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        // Saved data is only touched when the selection differs from the stored one, with a
        // missing entry compared as INHERIT.
        if (!next.equals(selectionOf(hive, mindId))) {
            hive.setMindAIRoutingSelection(mindId, next);
        }
        // The runtime is updated even when nothing was saved, so every successful request brings
        // it in line with the selection.
        MindAIRoutingRuntime.global().update(mindId, next);
        return MindAIProfileMutationResult.ok(snapshot(player, mindId));
    }

    /** Null when the mind is unknown to the player. */
    public static MindAIProfileSnapshot snapshot(ServerPlayer player, UUID mindId) {
        if (!MindAIProfilePermissionService.canView(player, mindId)) return null;
        ServerLevel overworld = player.f_8924_.m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        boolean archived = MultiMindWorldData.get(overworld).isArchived(mindId) || hive.isPermanentlyDead(mindId);
        MindAIRoutingSelection selection = selectionOf(hive, mindId);
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        MindAIRoutingProfileCatalog.ProviderProfile provider = catalog.provider(selection.providerProfileId());
        MindAIRoutingProfileCatalog.RequestProfile request = catalog.request(selection.requestProfileId());
        List<MindAIProfileSnapshot.ProviderOption> providers = new ArrayList<>();
        for (MindAIRoutingProfileCatalog.ProviderProfile p : catalog.providerProfiles().values()) {
            providers.add(new MindAIProfileSnapshot.ProviderOption(p.id(), p.displayName(), p.publicModelName()));
        }
        List<MindAIProfileSnapshot.RequestOption> requests = new ArrayList<>();
        for (MindAIRoutingProfileCatalog.RequestProfile r : catalog.requestProfiles().values()) {
            requests.add(new MindAIProfileSnapshot.RequestOption(r.id(), r.displayName(), r.maxOutputTokensCap()));
        }
        // Display names come back blank when the catalog has no profile for the selected id.
        // editable is false for every archived or permanently dead mind, whatever canEdit says.
        return new MindAIProfileSnapshot(mindId, hive.getMindName(mindId), hive.getMindAIRoutingRevision(mindId),
                selection.providerProfileId(), selection.requestProfileId(),
                provider == null ? "" : provider.displayName(), provider == null ? "" : provider.publicModelName(),
                request == null ? "" : request.displayName(),
                archived, !archived && MindAIProfilePermissionService.canEdit(player, mindId),
                MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get(), providers, requests);
    }

    private static MindAIRoutingSelection selectionOf(HiveWorldData hive, UUID mindId) {
        MindAIRoutingSelection saved = hive.getMindAIRoutingSelection(mindId);
        // A mind with no saved selection reads as INHERIT, so callers never see null.
        return saved == null ? MindAIRoutingSelection.INHERIT : saved;
    }
}
