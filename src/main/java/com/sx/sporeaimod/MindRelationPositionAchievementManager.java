package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Achievements for where a player stands between rival Minds: right beside a fight between two
 * Minds that both know them, or as the one two hostile Minds are competing over.
 */
public final class MindRelationPositionAchievementManager {
    /** "Beside the fight" means within this many blocks of the unit that was hit. */
    private static final double WITNESS_RADIUS = 16.0;

    private MindRelationPositionAchievementManager() {
    }

    public static void onCrossMindDamage(ServerLevel level, Entity attacker, LivingEntity target,
                                         UUID attackerMind, UUID targetMind) {
        if (level == null || target == null || attackerMind == null || targetMind == null
                || attackerMind.equals(targetMind)) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        for (ServerPlayer player : level.m_6907_()) {
            if (player == attacker || player == target || !player.m_6084_()) continue;
            if (player.m_20280_(target) > WITNESS_RADIUS * WITNESS_RADIUS) continue;
            if (hive.hasMindPlayerRelationship(attackerMind, player.m_20148_())
                    && hive.hasMindPlayerRelationship(targetMind, player.m_20148_())) {
                MindAchievementService.grantToPlayer(player, "caught_between_minds");
            }
        }
    }

    /** Runs once per attention settlement (every minute): players whom two hostile Minds both know. */
    public static void onAttentionSettlement(MinecraftServer server, MultiMindWorldData state, long gameTime) {
        if (server == null || state == null) return;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        for (MindRelationRecord relation : state.getAllRelations()) {
            if (relation.state() != MindRelationState.HOSTILE && relation.state() != MindRelationState.CONFLICT) {
                continue;
            }
            UUID first = relation.firstMindId();
            UUID second = relation.secondMindId();
            if (state.isArchived(first) || state.isArchived(second)) continue;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (hive.hasMindPlayerRelationship(first, player.m_20148_())
                        && hive.hasMindPlayerRelationship(second, player.m_20148_())) {
                    MindAchievementService.grantToPlayer(player, "contested_favourite");
                }
            }
        }
    }
}
