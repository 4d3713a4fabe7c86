package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Brings a mind girl to the player who asks from the mind monitor, across dimensions too. The
 * player must be connected to her mind or be its favoured player (admins may always), and she must
 * be a living, loaded body that is neither dormant nor being rebuilt.
 */
public final class MindGirlRecallService {
    private MindGirlRecallService() {
    }

    public static MindGirlRecallResult recallAuthorized(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return MindGirlRecallResult.UNKNOWN_MIND;
        ServerLevel overworld = player.f_8924_.m_129783_();
        HiveWorldData data = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        if (!data.getKnownMindIds().contains(mindId) && !multi.isArchived(mindId)) {
            return MindGirlRecallResult.UNKNOWN_MIND;
        }
        boolean authorized = mindId.equals(MindIdentityManager.resolveActiveMind(player))
                || HivemindAIController.getFavoredPlayer(player.m_284548_(), mindId) == player
                || MindAIProfilePermissionService.canManagePermissions(player);
        if (!authorized) return MindGirlRecallResult.NOT_AUTHORIZED;
        if (multi.isArchived(mindId) || data.isPermanentlyDead(mindId) || data.isMindGirlDormant(mindId)
                || data.isNativeRecoveryActive(mindId) || data.isNativeTumorRecovery(mindId)) {
            return MindGirlRecallResult.UNAVAILABLE;
        }
        Entity entity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        if (!(entity instanceof HumanoidMindEntity girl) || !girl.m_6084_()) {
            return MindGirlRecallResult.NOT_LOADED;
        }
        girl.m_21573_().m_26573_();
        girl.m_264318_(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                Set.of(), player.m_146908_() + 180.0F, 0.0F);
        data.rememberMindLocation(mindId, girl);
        return MindGirlRecallResult.RECALLED;
    }
}
