package com.sx.sporeaimod;

import net.minecraft.server.level.ServerPlayer;

/** Grants this mod's achievements (data/spore_ai/advancements/<name>.json) by name. */
public final class MindAchievementService {
    private MindAchievementService() {
    }

    /** @return true only when the achievement existed and was newly completed */
    public static boolean grantToPlayer(ServerPlayer player, String name) {
        if (player == null || name == null || name.isBlank()) return false;
        return HivemindAIController.grantAdvancement(player, name.trim());
    }
}
