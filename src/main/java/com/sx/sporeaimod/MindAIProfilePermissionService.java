package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who may see and change a mind's AI settings (profile selection, personality, memory). Ops always
 * may change them and manage the grants; other players as the permission mode
 * (MultiMindConfig.AI_PROFILE_PERMISSION_MODE) and their grants in MindAIAccessWorldData allow.
 */
public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {
    }

    /** Ops (permission level 2). */
    public static boolean canManagePermissions(ServerPlayer player) {
        return player != null && player.m_20310_(2);
    }

    public static boolean canEdit(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        if (canManagePermissions(player)) return true;
        MindAIAccessWorldData access = MindAIAccessWorldData.get(player.f_8924_.m_129783_());
        UUID id = player.m_20148_();
        return switch (MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get()) {
            case OP_ONLY -> false;
            case GLOBAL_ALLOWLIST -> access.isGlobalEditor(id);
            case PER_MIND_ALLOWLIST -> access.isMindEditor(mindId, id);
            case HYBRID -> access.isGlobalEditor(id) || access.isMindEditor(mindId, id);
        };
    }

    /** Any player may look at a known mind (live or archived); changes need canEdit. */
    public static boolean canView(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        ServerLevel overworld = player.f_8924_.m_129783_();
        return HiveWorldData.get(overworld).getKnownMindIds().contains(mindId)
                || MultiMindWorldData.get(overworld).getArchivedMindIds().contains(mindId);
    }

    /** False when the actor is no op or nothing changed. */
    public static boolean grantGlobalEditor(ServerPlayer actor, UUID playerId) {
        return canManagePermissions(actor) && playerId != null
                && MindAIAccessWorldData.get(actor.f_8924_.m_129783_()).grantGlobalEditor(playerId);
    }

    public static boolean revokeGlobalEditor(ServerPlayer actor, UUID playerId) {
        return canManagePermissions(actor) && playerId != null
                && MindAIAccessWorldData.get(actor.f_8924_.m_129783_()).revokeGlobalEditor(playerId);
    }

    public static boolean grantMindEditor(ServerPlayer actor, UUID mindId, UUID playerId) {
        return canManagePermissions(actor) && mindId != null && playerId != null
                && MindAIAccessWorldData.get(actor.f_8924_.m_129783_()).grantMindEditor(mindId, playerId);
    }

    public static boolean revokeMindEditor(ServerPlayer actor, UUID mindId, UUID playerId) {
        return canManagePermissions(actor) && mindId != null && playerId != null
                && MindAIAccessWorldData.get(actor.f_8924_.m_129783_()).revokeMindEditor(mindId, playerId);
    }
}
