/*
 * Every mutating entry point runs the same pipeline: refuse (or refuseLegacy for the legacy text)
 * builds a fresh snapshot and returns a failure, or null to let the call go ahead. The entry point
 * then validates its input and writes through MindPersonalitySavedData.update, whose boolean says
 * whether anything changed. Finally saved notifies HivemindAIController only on a real change and
 * answers with a new snapshot. snapshot is both the read API and the source of the archived,
 * editable and revision facts that refuse checks, so all of them read the same stores from the
 * server's overworld level.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and changes a mind's personality for a player. Every change names the revision it was
 * based on; it is refused for unknown or archived minds, without the AI edit permission
 * (MindAIProfilePermissionService.canEdit), for a stale revision and for values that fail
 * validation. A saved change drops the mind's cached expression history.
 */
public final class MindPersonalityService {
    private MindPersonalityService() {
    }

    /** Null when the mind is unknown to the player. */
    public static MindPersonalitySnapshot snapshot(ServerPlayer player, UUID mindId) {
        // Without view permission the mind is treated as unknown; refuse turns this null into
        // MIND_NOT_FOUND.
        if (!MindAIProfilePermissionService.canView(player, mindId)) return null;
        MinecraftServer server = player.f_8924_;
        ServerLevel overworld = server.m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);
        // A permanently dead mind counts as archived even when MultiMindWorldData has not archived
        // it, and archived forces editable to false below.
        boolean dead = hive.isPermanentlyDead(mindId);
        boolean archived = dead || MultiMindWorldData.get(overworld).isArchived(mindId);
        boolean dormant = hive.isMindGirlDormant(mindId);
        boolean recovering = hive.isNativeTumorRecovery(mindId) || hive.isNativeRecoveryActive(mindId);
        int metaState = hive.getMetaState(mindId);
        // The first matching case wins. A dead mind that is also dormant reports DEAD, and
        // hatching is only reported for a living, awake, non-recovering mind. UNLOADED means no
        // entity was found for the mind on the server.
        String bodyStage;
        if (dead) bodyStage = "DEAD";
        else if (dormant) bodyStage = "DORMANT";
        else if (recovering) bodyStage = "RECOVERY";
        else if (metaState == MetamorphosisManager.STATE_HATCHING) bodyStage = "HATCHING_DORMANT";
        else if (MindIdentityManager.findMindEntity(server, mindId) == null) bodyStage = "UNLOADED";
        else bodyStage = String.valueOf(hive.getBodyStage(mindId));
        // The raw affection value is loaded into a HiveAffection only so that its stage label can
        // be reported.
        HiveAffection affection = new HiveAffection();
        affection.set(HivemindAIController.getAffection(player, mindId));
        // humanForm excludes tumour recovery but not isNativeRecoveryActive. A human-state mind in
        // that second kind of recovery therefore shows bodyStage RECOVERY with humanForm true.
        return new MindPersonalitySnapshot(mindId, hive.getMindName(mindId), MindIdentityManager.shortId(mindId),
                store.revision(mindId), store.profile(mindId), store.styleTraits(mindId), store.advancedScript(mindId),
                store.replyColor(mindId), archived, !archived && MindAIProfilePermissionService.canEdit(player, mindId),
                legacyState(store, mindId), affection.stage(), bodyStage,
                metaState == MetamorphosisManager.STATE_HUMAN && !dead && !dormant && !hive.isNativeTumorRecovery(mindId));
    }

    /** replyColor null: use the global colour. */
    public static MindPersonalityMutationResult mutate(ServerPlayer player, UUID mindId, MindPersonalityProfile profile,
                                                       List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                                       HiveConfig.MindReplyColor replyColor, long expectedRevision) {
        // The refusal checks run before the profile or traits are looked at, so a stale request
        // with bad values reports STALE_REVISION, not a validation error.
        MindPersonalityMutationResult refused = refuse(player, mindId, expectedRevision);
        if (refused != null) return refused;
        if (profile == null || !profile.inRange()) {
            return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.INVALID_REQUEST, snapshot(player, mindId));
        }
        // The validation's own styleTraits and advancedScript are what get stored, not the raw
        // arguments.
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(styleTraits, advancedScript);
        if (!validation.valid()) {
            return MindPersonalityMutationResult.fail(reasonOf(validation.error()), snapshot(player, mindId));
        }
        MindPersonalitySavedData store = store(player);
        // store.update reports whether the data changed; saved uses that flag to decide whether to
        // notify the AI controller.
        return saved(player, mindId, store.update(mindId, profile, validation.styleTraits(),
                validation.advancedScript(), replyColor));
    }

    /** Back to the canonical default, no traits, no script, the global colour. */
    public static MindPersonalityMutationResult reset(ServerPlayer player, UUID mindId, long expectedRevision) {
        MindPersonalityMutationResult refused = refuse(player, mindId, expectedRevision);
        if (refused != null) return refused;
        // Reset goes through the same refusal checks, including the revision match, as an ordinary
        // edit.
        return saved(player, mindId, store(player).update(mindId, MindPersonalityProfile.canonicalDefault(),
                List.of(), "", null));
    }

    /** Takes the legacy global personality text (HiveConfig personality) as the mind's advanced script. */
    public static MindPersonalityMutationResult importLegacy(ServerPlayer player, UUID mindId, long expectedRevision) {
        MindPersonalityMutationResult refused = refuseLegacy(player, mindId, expectedRevision);
        if (refused != null) return refused;
        MindPersonalitySavedData store = store(player);
        // The mind's current traits are revalidated together with the legacy text. A stored trait
        // that no longer passes therefore blocks the import, just as an over-long script would.
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(store.styleTraits(mindId), legacyText());
        if (!validation.valid()) {
            return MindPersonalityMutationResult.fail(reasonOf(validation.error()), snapshot(player, mindId));
        }
        // Profile and reply colour are passed back unchanged, so only the script, and traits as
        // normalised by validation, can differ.
        boolean changed = store.update(mindId, store.profile(mindId), validation.styleTraits(),
                validation.advancedScript(), store.replyColor(mindId));
        // The decision is recorded even when update found nothing to change, so the offer
        // disappears either way. The AI controller is still only notified on a real change.
        store.setLegacyDecision(mindId, MindPersonalitySavedData.LegacyImportState.IMPORTED);
        return saved(player, mindId, changed);
    }

    /** Keeps the mind's personality and stops offering the legacy text. */
    public static MindPersonalityMutationResult dismissLegacy(ServerPlayer player, UUID mindId, long expectedRevision) {
        MindPersonalityMutationResult refused = refuseLegacy(player, mindId, expectedRevision);
        if (refused != null) return refused;
        // Dismissing writes only the legacy decision and skips saved, so the AI controller is
        // never notified.
        store(player).setLegacyDecision(mindId, MindPersonalitySavedData.LegacyImportState.DISMISSED);
        return MindPersonalityMutationResult.ok(snapshot(player, mindId));
    }

    /**
     * A null return means the caller may proceed. Each failure except the first two carries the
     * current snapshot so the client can refresh.
     */
    private static MindPersonalityMutationResult refuse(ServerPlayer player, UUID mindId, long expectedRevision) {
        if (player == null || mindId == null) {
            return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.INVALID_REQUEST, null);
        }
        MindPersonalitySnapshot current = snapshot(player, mindId);
        if (current == null) return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND, null);
        // Archived is tested before editable because archived snapshots are never editable. In the
        // other order, an archived mind would report NO_PERMISSION.
        if (current.archived()) return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.ARCHIVED_MIND, current);
        if (!current.editable()) return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.NO_PERMISSION, current);
        // The client sends the revision it last saw. For example, expected 4 against a stored 5
        // fails as STALE_REVISION instead of overwriting another player's edit.
        if (current.revision() != expectedRevision) {
            return MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.STALE_REVISION, current);
        }
        return null;
    }

    private static MindPersonalityMutationResult refuseLegacy(ServerPlayer player, UUID mindId, long expectedRevision) {
        MindPersonalityMutationResult refused = refuse(player, mindId, expectedRevision);
        if (refused != null) return refused;
        // legacyImportAvailable needs both edit rights and state AVAILABLE. Once the decision is
        // IMPORTED or DISMISSED, any further import or dismiss fails with INVALID_REQUEST.
        MindPersonalitySnapshot current = snapshot(player, mindId);
        return current.legacyImportAvailable() ? null
                : MindPersonalityMutationResult.fail(MindPersonalityMutationResult.Reason.INVALID_REQUEST, current);
    }

    /** A changed personality invalidates what the mind's sessions remember of its old manner. */
    private static MindPersonalityMutationResult saved(ServerPlayer player, UUID mindId, boolean changed) {
        if (changed) HivemindAIController.onPersonalityRevisionChanged(player.f_8924_, mindId);
        return MindPersonalityMutationResult.ok(snapshot(player, mindId));
    }

    private static MindPersonalitySavedData store(ServerPlayer player) {
        return MindPersonalitySavedData.get(player.f_8924_.m_129783_());
    }

    /**
     * A recorded IMPORTED or DISMISSED decision wins. Any other stored value is ignored, and
     * availability follows the current config text: empty gives NONE, otherwise AVAILABLE.
     */
    private static MindPersonalitySavedData.LegacyImportState legacyState(MindPersonalitySavedData store, UUID mindId) {
        MindPersonalitySavedData.LegacyImportState decided = store.legacyDecision(mindId);
        if (decided == MindPersonalitySavedData.LegacyImportState.IMPORTED
                || decided == MindPersonalitySavedData.LegacyImportState.DISMISSED) {
            return decided;
        }
        return legacyText().isEmpty() ? MindPersonalitySavedData.LegacyImportState.NONE
                : MindPersonalitySavedData.LegacyImportState.AVAILABLE;
    }

    /** The legacy text as one line of at most the script length, without control or formatting codes. */
    private static String legacyText() {
        String raw = HiveConfig.PERSONALITY.get();
        if (raw == null) return "";
        // The section sign and control characters become spaces; the result is then trimmed and
        // its whitespace runs collapsed, so multi-line config text becomes one line.
        String clean = raw.replace('§', ' ').replaceAll("\\p{Cntrl}", " ").strip().replaceAll("\\s+", " ");
        int max = MindPersonalityCustomizationRules.MAX_ADVANCED_SCRIPT_LENGTH;
        // The limit counts code points and cuts with offsetByCodePoints, so a surrogate pair is
        // never split. The cut end is stripped again in case it lands after a space.
        return clean.codePointCount(0, clean.length()) <= max ? clean
                : clean.substring(0, clean.offsetByCodePoints(0, max)).strip();
    }

    /**
     * The switch covers every Error constant. NONE maps to OK, but callers only reach this after a
     * failed validation.
     */
    private static MindPersonalityMutationResult.Reason reasonOf(MindPersonalityCustomizationRules.Error error) {
        return switch (error) {
            case NONE -> MindPersonalityMutationResult.Reason.OK;
            case INVALID_STYLE_TRAIT -> MindPersonalityMutationResult.Reason.INVALID_STYLE_TRAIT;
            case TOO_MANY_STYLE_TRAITS -> MindPersonalityMutationResult.Reason.TOO_MANY_STYLE_TRAITS;
            case DUPLICATE_STYLE_TRAIT -> MindPersonalityMutationResult.Reason.DUPLICATE_STYLE_TRAIT;
            case INVALID_ADVANCED_SCRIPT -> MindPersonalityMutationResult.Reason.INVALID_ADVANCED_SCRIPT;
        };
    }
}
