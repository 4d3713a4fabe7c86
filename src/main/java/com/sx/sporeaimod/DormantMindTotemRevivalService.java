package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Payment for reviving a dormant mind girl from her totem: the player's own points first, the rest
 * from that mind's nutrients (not the active mind's), shared only while the mind holds the player
 * dear enough (affection above 0).
 */
public final class DormantMindTotemRevivalService {
    private DormantMindTotemRevivalService() {
    }

    public static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft) {
        if (player == null || mindId == null) return false;
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, mindId, amount, allowOverdraft,
                HivemindAIController.getAffection(player, mindId));
    }
}
