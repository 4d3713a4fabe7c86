package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * How the nodes of a lost war change hands. An outpost moves only when its anchor block is
 * loaded and still names the loser; an unloaded outpost moves in the record and is rebound later;
 * a loaded position without its anchor loses the node. Nests move in the record and their entity
 * is re-affiliated when next loaded. Cores never move.
 */
public final class WarNodeTransferRules {
    private WarNodeTransferRules() {}

    /** What the anchor at a node position showed just before the commit. */
    public record AnchorFacts(boolean loaded, UUID nodeId, TerritoryNodeRecord.Kind kind, UUID mindId) {
        public static AnchorFacts unloaded() {
            return new AnchorFacts(false, null, null, null);
        }

        public static AnchorFacts loaded(UUID nodeId, TerritoryNodeRecord.Kind kind, UUID mindId) {
            return new AnchorFacts(true, nodeId, kind, mindId);
        }
    }

    public enum Decision { TRANSFER, DEFER, DROP, SKIP }

    public static Decision decide(TerritoryNodeRecord node, UUID loserMindId, AnchorFacts anchor) {
        if (node == null || loserMindId == null || !node.active() || !loserMindId.equals(node.ownerMindId())
                || node.kind() == TerritoryNodeRecord.Kind.CORE) {
            return Decision.SKIP;
        }
        if (node.kind() == TerritoryNodeRecord.Kind.NEST) return Decision.DEFER;
        if (anchor == null || !anchor.loaded()) return Decision.DEFER;
        return node.nodeId().equals(anchor.nodeId()) && node.kind() == anchor.kind()
                && loserMindId.equals(anchor.mindId()) ? Decision.TRANSFER : Decision.DROP;
    }

    /**
     * The records to write for a committed outcome: transferred nodes owned by the winner (DEFER
     * ones marked pendingRebind), dropped ones inactive. Unchanged nodes are not returned.
     */
    public static List<TerritoryNodeRecord> applyTransfers(List<TerritoryNodeRecord> nodes,
            WarOutcomeService.Transaction transaction, Map<UUID, AnchorFacts> anchors, long now) {
        List<TerritoryNodeRecord> changed = new ArrayList<>();
        if (nodes == null || transaction == null || transaction.winnerMindId() == null) return changed;
        Set<UUID> moving = new HashSet<>(transaction.transferredNodeIds());
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !moving.contains(node.nodeId())) continue;
            AnchorFacts anchor = anchors == null ? null : anchors.get(node.nodeId());
            switch (decide(node, transaction.loserMindId(), anchor)) {
                case TRANSFER -> changed.add(node.withOwner(transaction.winnerMindId(), false, now));
                case DEFER -> changed.add(node.withOwner(transaction.winnerMindId(), true, now));
                case DROP -> changed.add(node.withActive(false, now));
                default -> { }
            }
        }
        return changed;
    }

    /** Reads each transferred node's anchor once before the commit; unloaded anchors stay unloaded. */
    public static Map<UUID, AnchorFacts> readAnchors(MinecraftServer server, List<TerritoryNodeRecord> nodes,
                                                     WarOutcomeService.Transaction transaction) {
        Map<UUID, AnchorFacts> anchors = new HashMap<>();
        if (server == null || nodes == null || transaction == null) return anchors;
        Set<UUID> moving = new HashSet<>(transaction.transferredNodeIds());
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !moving.contains(node.nodeId())) continue;
            ServerLevel level = WarTerritoryService.levelOf(server, node.dimension());
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            if (level == null || !level.m_46805_(pos)) {
                anchors.put(node.nodeId(), AnchorFacts.unloaded());
            } else if (level.m_7702_(pos) instanceof MindWarNodeBlockEntity anchor) {
                anchors.put(node.nodeId(), AnchorFacts.loaded(anchor.nodeId().orElse(null),
                        anchor.nodeKind().orElse(null), anchor.mindId().orElse(null)));
            } else {
                anchors.put(node.nodeId(), AnchorFacts.loaded(null, null, null));
            }
        }
        return anchors;
    }

    /** After the commit: loaded outpost anchors still bound to the loser now serve the winner. */
    public static void rebindLoaded(MinecraftServer server, List<TerritoryNodeRecord> nodes,
                                    WarOutcomeService.Transaction transaction) {
        if (server == null || nodes == null || transaction == null || transaction.winnerMindId() == null) return;
        Set<UUID> moving = new HashSet<>(transaction.transferredNodeIds());
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !moving.contains(node.nodeId()) || node.pendingRebind()
                    || !transaction.winnerMindId().equals(node.ownerMindId())) continue;
            ServerLevel level = WarTerritoryService.levelOf(server, node.dimension());
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            if (level != null && level.m_46805_(pos) && level.m_7702_(pos) instanceof MindWarNodeBlockEntity anchor
                    && node.nodeId().equals(anchor.nodeId().orElse(null))
                    && transaction.loserMindId().equals(anchor.mindId().orElse(null))) {
                anchor.rebind(transaction.winnerMindId());
            }
        }
    }
}
