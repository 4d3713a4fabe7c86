package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** War achievements, granted to the favored player of the Mind concerned (or the asking player). */
public final class MindWarAchievementManager {
    private MindWarAchievementManager() {}

    /** A rival unit killed inside an accepted campaign: the killer's side draws first blood. */
    public static void onWarCampaignUnitKillCommitted(ServerLevel level, MultiMindWorldData state, UUID attackerMindId,
                                                      UUID targetMindId, long now) {
        if (level == null || attackerMindId == null || targetMindId == null) return;
        grantFavored(level, attackerMindId, "war_first_blood");
    }

    /** Campaigns that reached their last phase give both sides' players the calamity-war achievement. */
    public static void reconcileCurrentCampaigns(ServerLevel level, MultiMindWorldData state) {
        if (level == null || state == null) return;
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign.phase() != WarPhase.CALAMITY) continue;
            for (UUID mind : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                grantFavored(level, mind, "war_calamity_phase");
            }
        }
    }

    /** Units a player asked for while the Mind is at war count as reinforcements. */
    public static void onPersonalCombatSupportDeployed(ServerLevel level, UUID mindId, String unitId, int count, long now) {
        if (level == null || mindId == null || count <= 0) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign.involves(mindId)) {
                grantFavored(level, mindId, "war_reinforcements");
                return;
            }
        }
    }

    public static void onRequestedCalamitySupportSucceeded(ServerPlayer player, boolean playerChatOrigin,
                                                           CalamityDeploymentService.Runtime.Result result) {
        if (player == null || !playerChatOrigin || result == null || !result.success()) return;
        MindAchievementService.grantToPlayer(player, "calamity_support");
    }

    private static void grantFavored(ServerLevel level, UUID mindId, String name) {
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        if (favored != null) MindAchievementService.grantToPlayer(favored, name);
    }
}
