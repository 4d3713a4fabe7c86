/*
 * Builds what the war overview offers for tracking. First come the active fronts of the given
 * campaign, matched by pair key; then come the active nodes owned by the viewer or its opponent.
 * Each becomes a Selectable centred on its block in x and z and at the block's base in y. Null
 * lists and null entries are skipped, and a null campaign yields an empty list.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** What the war overview lets a player track: the campaign's active fronts, then the nodes of both sides. */
public final class WarOverviewTrackingRules {
    private WarOverviewTrackingRules() {}

    /** A front (frontId set) or a node (nodeId set), at the block centre. */
    public record Selectable(boolean isFront, UUID frontId, UUID nodeId, String dimension, double x, double y, double z) {
        public static Selectable front(WarFrontRecord front) {
            // Front entries also carry the front's target node id, so nodeId is set for fronts as
            // well as nodes.
            BlockPos pos = BlockPos.m_122022_(front.packedPosition());
            return new Selectable(true, front.frontId(), front.targetNodeId(), front.dimension(),
                    pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        }

        public static Selectable node(TerritoryNodeRecord node) {
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            return new Selectable(false, null, node.nodeId(), node.dimension(),
                    pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        }
    }

    /** Own nodes come before the enemy's, cores first within each side. */
    public static List<Selectable> targets(List<WarFrontRecord> fronts, List<TerritoryNodeRecord> nodes,
                                           WarCampaignRecord campaign, UUID viewerMindId) {
        List<Selectable> targets = new ArrayList<>();
        if (campaign == null) return targets;
        for (WarFrontRecord front : fronts == null ? List.<WarFrontRecord>of() : fronts) {
            // Fronts belong to the campaign through its pair key, not its id; inactive fronts are
            // left out.
            if (front != null && front.active() && campaign.pairKey().equals(front.campaignPairKey())) {
                targets.add(Selectable.front(front));
            }
        }
        // When enemy is null, equals(null) is false, so only the viewer's own nodes pass the
        // filter below.
        UUID enemy = campaign.opponentOf(viewerMindId);
        List<TerritoryNodeRecord> sideNodes = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes == null ? List.<TerritoryNodeRecord>of() : nodes) {
            if (node != null && node.active() && node.ownerMindId() != null
                    && (node.ownerMindId().equals(viewerMindId) || node.ownerMindId().equals(enemy))) {
                sideNodes.add(node);
            }
        }
        // false sorts before true, so the viewer's nodes come first. Within a side, nodes follow
        // the declaration order of Kind. List.sort is stable, so ties keep their input order.
        sideNodes.sort(Comparator.comparing((TerritoryNodeRecord node) -> !node.ownerMindId().equals(viewerMindId))
                .thenComparing(TerritoryNodeRecord::kind));
        for (TerritoryNodeRecord node : sideNodes) targets.add(Selectable.node(node));
        return targets;
    }
}
