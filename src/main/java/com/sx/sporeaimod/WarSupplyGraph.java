package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;

/**
 * Supply within one dimension: a Mind's core and nests supply themselves, and an outpost is
 * supplied when a chain of the Mind's active nodes, each link at most linkDistance long, joins it
 * to one of them.
 */
public final class WarSupplyGraph {
    private WarSupplyGraph() {}

    /**
     * A null node list, Mind id or dimension gives an empty set. Otherwise the set holds the ids
     * of the starting nodes plus every outpost reachable from them. Each reachable outpost is
     * found once and then queued so it can extend the chain.
     */
    public static Set<UUID> suppliedNodeIds(List<TerritoryNodeRecord> nodes, UUID mindId, String dimension,
            int linkDistance, BiPredicate<TerritoryNodeRecord, TerritoryNodeRecord> linkAllowed) {
        Set<UUID> supplied = new HashSet<>();
        if (nodes == null || mindId == null || dimension == null) return supplied;
        List<TerritoryNodeRecord> own = new ArrayList<>();
        Deque<TerritoryNodeRecord> open = new ArrayDeque<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !node.active() || !mindId.equals(node.ownerMindId())
                    || !dimension.equals(node.dimension())) continue;
            own.add(node);
            // supplied.add returning false keeps a repeated node id from being queued twice.
            // Outposts are only ever reached through a link, never used as a start.
            if (node.kind() != TerritoryNodeRecord.Kind.OUTPOST && supplied.add(node.nodeId())) open.add(node);
        }
        // Squaring in double keeps a large linkDistance from overflowing int. With linkDistance
        // 32, maxSq is 1024, so a node 30 blocks away (900) links and one 33 blocks away (1089)
        // does not.
        double maxSq = (double) linkDistance * linkDistance;
        while (!open.isEmpty()) {
            TerritoryNodeRecord from = open.poll();
            BlockPos a = BlockPos.m_122022_(from.packedPosition());
            for (TerritoryNodeRecord to : own) {
                // Skipping ids already supplied means each node enters the queue at most once. The
                // search is therefore bounded by queued nodes times own nodes.
                if (supplied.contains(to.nodeId())) continue;
                BlockPos b = BlockPos.m_122022_(to.packedPosition());
                double dx = a.m_123341_() - b.m_123341_();
                double dy = a.m_123342_() - b.m_123342_();
                double dz = a.m_123343_() - b.m_123343_();
                if (dx * dx + dy * dy + dz * dz <= maxSq && (linkAllowed == null || linkAllowed.test(from, to))) {
                    supplied.add(to.nodeId());
                    open.add(to);
                }
            }
        }
        return supplied;
    }

    /** Supplied nodes of this Mind over all dimensions it holds active nodes in. */
    public static Set<UUID> suppliedNodeIds(List<TerritoryNodeRecord> nodes, UUID mindId, int linkDistance) {
        Set<UUID> supplied = new HashSet<>();
        if (nodes == null || mindId == null) return supplied;
        Set<String> dimensions = new HashSet<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.active() && mindId.equals(node.ownerMindId()) && node.dimension() != null) {
                dimensions.add(node.dimension());
            }
        }
        // Each dimension is searched on its own, so links never cross dimensions.
        for (String dimension : dimensions) {
            supplied.addAll(suppliedNodeIds(nodes, mindId, dimension, linkDistance, null));
        }
        return supplied;
    }
}
