package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Whether a mind may act in the world for a player: summon, grant wishes, recall, call calamities.
 * Only the player's active mind may, and only while it has a living, settled body: not archived,
 * not permanently dead, not recovering natively (the tumour phase only talks) and not waiting to
 * respawn.
 */
public final class MindActionAuthority {
    private MindActionAuthority() {
    }

    public static boolean canExecuteWorldActions(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null || !mindId.equals(MindIdentityManager.resolveActiveMind(player))) {
            return false;
        }
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return false;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        return !MultiMindWorldData.get(server.m_129783_()).isArchived(mindId)
                && !data.isPermanentlyDead(mindId)
                && !data.isNativeRecoveryActive(mindId)
                && data.getRespawnAt(mindId) < 0;
    }
}
