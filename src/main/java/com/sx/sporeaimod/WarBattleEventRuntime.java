/*
 * Each tick scans the active fronts and counts each Mind's units within BATTLE_RADIUS of the
 * front's position. A front is a battle when the attacker and the defender both have at least one
 * unit there. Every battle tick stamps meaningful combat on the pair's campaign. The static
 * BATTLES map persists between ticks, so the start message goes out only on the first tick a front
 * fights, and the end message goes out on the first tick it stops. clear empties that map.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Battles on loaded fronts: while units of both sides stand at a front, the campaign counts as
 * fighting (no stalemate), and the favored players of both Minds hear once when it starts and
 * once when it is over.
 */
public final class WarBattleEventRuntime {
    /**
     * Passed to unitCounts as the search radius around the front position.
     */
    private static final double BATTLE_RADIUS = 24.0D;
    /** Front id -> tick the battle there started. */
    private static final Map<UUID, Long> BATTLES = new HashMap<>();

    private WarBattleEventRuntime() {}

    public static void clear(MinecraftServer server) {
        BATTLES.clear();
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        // Fronts fighting on this tick; after the loop they are compared against BATTLES to find
        // battles that ended.
        Set<UUID> fighting = new HashSet<>();
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front == null || !front.active()) continue;
            ServerLevel level = WarTerritoryService.levelOf(server, front.dimension());
            BlockPos pos = BlockPos.m_122022_(front.packedPosition());
            if (level == null || !level.m_46805_(pos)) continue;
            Map<UUID, Integer> units = WarTerritoryService.unitCounts(level, pos, BATTLE_RADIUS);
            // getOrDefault gives 0 for a Mind with no units nearby, so one absent side means no
            // battle.
            if (units.getOrDefault(front.attackerMindId(), 0) == 0 || units.getOrDefault(front.defenderMindId(), 0) == 0) {
                continue;
            }
            fighting.add(front.frontId());
            WarCampaignRecord campaign = state.getWarCampaignById(
                    WarStrategyFactRules.campaignIdFor(front.attackerMindId(), front.defenderMindId()));
            if (campaign != null) campaign.markMeaningfulCombat(now);
            // putIfAbsent returns null only for a new battle, so the start announcement fires once
            // and the original start tick is kept.
            if (BATTLES.putIfAbsent(front.frontId(), now) == null) {
                announce(server, front, pos, "spore_ai.war.battle.started");
            }
        }
        // Iterates over a copy so that entries can be removed from BATTLES inside the loop.
        for (UUID ended : Set.copyOf(BATTLES.keySet())) {
            if (fighting.contains(ended)) continue;
            BATTLES.remove(ended);
            // The front is found again by id even if it is now inactive. If no front has that id,
            // the battle is dropped with no message.
            for (WarFrontRecord front : state.getWarFronts()) {
                if (front != null && ended.equals(front.frontId())) {
                    announce(server, front, BlockPos.m_122022_(front.packedPosition()), "spore_ai.war.battle.ended");
                }
            }
        }
    }

    private static void announce(MinecraftServer server, WarFrontRecord front, BlockPos pos, String key) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // When both Minds favor the same player, told makes sure that player gets the message
        // once.
        Set<UUID> told = new HashSet<>();
        for (UUID mind : List.of(front.attackerMindId(), front.defenderMindId())) {
            ServerPlayer player = HivemindAIController.getFavoredPlayer(server.m_129783_(), mind);
            if (player == null || !told.add(player.m_20148_())) continue;
            player.m_5661_(Component.m_237110_(key, hive.getMindName(front.attackerMindId()),
                    hive.getMindName(front.defenderMindId()), pos.m_123341_(), pos.m_123343_())
                    .m_130940_(ChatFormatting.RED), true);
        }
    }
}
