/*
 * Keeps the territory nodes and war fronts in MultiMindWorldData in step with the world.
 * refreshFronts first registers or refreshes nodes from every loaded living entity that qualifies.
 * It then drops or deactivates stale fronts and opens new ones from each side's strategy plan, up
 * to a per-campaign cap. tickLoadedCapture counts each call as PASS_TICKS of capture progress, so
 * progress tracks real time only when it runs once per that interval; a completed capture changes
 * the owner, records overview outcomes for both sides and sends strategy triggers. Transfers that
 * could not rebind their anchor are finished later by reconcilePendingNodeTransfers. Intrusion
 * events are throttled per node and intruder by the static LAST_INTRUSION map, which clearServer
 * empties.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Territory of the war theater: registers the nodes Minds hold (cores and native nests found in
 * loaded chunks, outposts placed by the deployment scheduler), keeps each campaign's fronts in
 * line with its strategy plans, captures nodes held by enemy units alone, finishes node
 * transfers whose anchors were unloaded, and turns units loitering at a rival's node into
 * INTRUSION events.
 */
public final class WarTerritoryService {
    /** Units within this many blocks of a node count for its capture. */
    private static final double CAPTURE_RADIUS = 16.0D;
    /** The capture pass runs every 100 ticks. */
    private static final long PASS_TICKS = 100L;
    /** Inactive fronts are kept this long for the overview before they are dropped. */
    private static final long INACTIVE_FRONT_KEEP_TICKS = 20L * 60L * 10L;
    /**
     * A cooldown of 1200 ticks per node and intruder pair.
     */
    private static final long INTRUSION_COOLDOWN_TICKS = 20L * 60L;
    /** Key "nodeId|intruderMindId". */
    private static final Map<String, Long> LAST_INTRUSION = new HashMap<>();

    private WarTerritoryService() {}

    public static void clearServer(MinecraftServer server) {
        // The map is static, so without this its cooldowns would carry over to the next server
        // run.
        LAST_INTRUSION.clear();
    }

    // ---------------------------------------------------------------------
    // Nodes and fronts
    // ---------------------------------------------------------------------

    public static void refreshFronts(MinecraftServer server, MultiMindWorldData state,
                                     WarTheaterConfig.Tuning theater, long now) {
        // With the theater off, neither node syncing nor front pruning happens.
        if (server == null || state == null || theater == null || !theater.strategicTheaterEnabled()) return;
        // Syncing first means the node map below already includes cores and nests seen this pass.
        syncAnchoredNodes(server, state, now);
        Map<UUID, TerritoryNodeRecord> nodes = nodesById(state);
        Map<String, WarCampaignRecord> campaigns = new HashMap<>();
        for (WarCampaignRecord campaign : new ArrayList<>(state.getAllWarCampaigns())) {
            // Campaigns are keyed by pair key. If two campaigns share a key, the later one in the
            // list wins.
            campaigns.put(campaign.pairKey(), campaign);
        }
        // Close fronts of ended campaigns and fronts whose node left the defender.
        Map<String, Integer> active = new HashMap<>();
        // This loops over a copy, so the removals and puts below cannot disturb the iteration.
        for (WarFrontRecord front : new ArrayList<>(state.getWarFronts())) {
            if (front == null) continue;
            TerritoryNodeRecord node = nodes.get(front.targetNodeId());
            // A front is removed when its campaign is gone, whether or not it is active. It is
            // also removed when it has been inactive for over 12000 ticks: a front deactivated at
            // tick 1000 goes at the first refresh after tick 13000.
            if (!campaigns.containsKey(front.campaignPairKey())
                    || (!front.active() && now - front.lastUpdateTick() > INACTIVE_FRONT_KEEP_TICKS)) {
                state.removeWarFront(front.frontId());
            } else if (front.active() && (node == null || !node.active()
                    || !front.defenderMindId().equals(node.ownerMindId()))) {
                state.putWarFront(front.withActive(false, now));
            } else if (front.active()) {
                // Only fronts that survive as active count toward the per-campaign cap used below.
                active.merge(front.campaignPairKey(), 1, Integer::sum);
            }
        }
        // Open a front for each side whose plan names an enemy node nobody attacks yet.
        for (WarCampaignRecord campaign : campaigns.values()) {
            // The first Mind is tried before the second, so when the cap is tight the first side's
            // plan gets the free slot.
            for (UUID side : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                WarStrategyService.Plan plan = WarStrategyService.planFor(campaign.campaignId(), side);
                if (plan == null || plan.targetNodeId() == null) continue;
                TerritoryNodeRecord target = nodes.get(plan.targetNodeId());
                UUID enemy = campaign.opponentOf(side);
                if (target == null || !target.active() || !enemy.equals(target.ownerMindId())) continue;
                // break ends both sides' loop for this campaign. Once the cap is reached, no
                // further fronts open this pass.
                if (active.getOrDefault(campaign.pairKey(), 0) >= theater.maxActiveFrontsPerCampaign()) break;
                // The check skips a target this attacker already has an active front on in this
                // campaign.
                if (findFront(state, campaign.pairKey(), side, target.nodeId()) != null) continue;
                state.putWarFront(WarFrontRecord.open(campaign.pairKey(), side, enemy, target, now));
                active.merge(campaign.pairKey(), 1, Integer::sum);
            }
        }
    }

    /** Registers or refreshes the nodes anchored by loaded cores and native nests. */
    private static void syncAnchoredNodes(MinecraftServer server, MultiMindWorldData state, long now) {
        // Nests are matched by anchor entity id. If two nodes share an anchor, the later one wins.
        Map<UUID, TerritoryNodeRecord> byAnchor = new HashMap<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && node.anchorEntityId() != null) byAnchor.put(node.anchorEntityId(), node);
        }
        // Cores are matched by owning Mind rather than by entity. A core entity with a new id
        // therefore reuses the Mind's existing core node, including one that loseNode left
        // inactive.
        Map<UUID, TerritoryNodeRecord> coreByMind = new HashMap<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && node.kind() == TerritoryNodeRecord.Kind.CORE) coreByMind.put(node.ownerMindId(), node);
        }
        // Every entity of every level is visited on each refresh.
        for (ServerLevel level : server.m_129785_()) {
            String dimension = dimensionOf(level);
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living) || !living.m_6084_()) continue;
                UUID mindId = MindAffiliationManager.getAffiliatedMindId(living);
                if (!WarNativeNestCatalog.isEligibleEntity(living, mindId)) continue;
                long pos = living.m_20183_().m_121878_();
                boolean core = WarCombatObjectiveRuntime.isCore(living);
                // A nest whose anchor id matches no node gets a new node.
                TerritoryNodeRecord known = core ? coreByMind.get(mindId) : byAnchor.get(living.m_20148_());
                if (known == null) {
                    state.putTerritoryNode(TerritoryNodeRecord.create(mindId,
                            core ? TerritoryNodeRecord.Kind.CORE : TerritoryNodeRecord.Kind.NEST,
                            dimension, pos, living.m_20148_(), now));
                } else if (!known.active() || known.packedPosition() != pos
                        || !living.m_20148_().equals(known.anchorEntityId()) || !dimension.equals(known.dimension())) {
                    TerritoryNodeRecord moved = known.withAnchor(living.m_20148_(), pos, now);
                    state.putTerritoryNode(new TerritoryNodeRecord(moved.nodeId(), moved.ownerMindId(), moved.kind(),
                            dimension, pos, moved.anchorEntityId(), true, moved.captureMindId(),
                            moved.captureTicks(), moved.pendingRebind(), now));
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Capture, transfers and intrusions
    // ---------------------------------------------------------------------

    /**
     * A loaded non-core node with enemy units and none of its owner's nearby gains capture
     * progress for the strongest enemy; after nodeCaptureSeconds it changes hands. With its owner
     * back (or nobody there) progress falls away again.
     */
    public static void tickLoadedCapture(MinecraftServer server, MultiMindWorldData state,
                                         WarTheaterConfig.Tuning theater, long now) {
        if (server == null || state == null || theater == null || !theater.strategicTheaterEnabled()) return;
        // This is the number of ticks a capture needs, never below 1. For example, 30 seconds
        // gives 600 ticks, so 6 passes of 100.
        long needed = Math.max(1L, theater.nodeCaptureSeconds() * 20L);
        for (TerritoryNodeRecord node : new ArrayList<>(state.getTerritoryNodes())) {
            // Cores are never captured here; they change only through onAnchorDestroyed.
            if (node == null || !node.active() || node.kind() == TerritoryNodeRecord.Kind.CORE
                    || node.ownerMindId() == null) continue;
            ServerLevel level = levelOf(server, node.dimension());
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            // Nodes in a missing level, or at a position that fails the m_46805_ check, are left
            // as they are, capture progress included.
            if (level == null || !level.m_46805_(pos)) continue;
            Map<UUID, Integer> counts = unitCounts(level, pos, CAPTURE_RADIUS);
            int ownerUnits = counts.getOrDefault(node.ownerMindId(), 0);
            UUID capturer = null;
            int best = 0;
            // The capturer is the Mind with the most units that is in conflict with the owner.
            // Because the comparison is strict, a tie keeps whichever entry the HashMap yields
            // first.
            for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
                if (!entry.getKey().equals(node.ownerMindId()) && entry.getValue() > best
                        && MindConflictManager.isInConflict(level, entry.getKey(), node.ownerMindId())) {
                    capturer = entry.getKey();
                    best = entry.getValue();
                }
            }
            TerritoryNodeRecord next;
            if (capturer != null && ownerUnits == 0) {
                // Progress carries over only for the same capturer; a new capturer starts from
                // zero. With needed 600 and node A at 500, A staying gives 600, which is enough to
                // capture. If B now leads, B starts at 100.
                long ticks = (capturer.equals(node.captureMindId()) ? node.captureTicks() : 0L) + PASS_TICKS;
                if (ticks >= needed) {
                    captureNode(server, level, state, node, capturer, now);
                    continue;
                }
                next = node.withCapture(capturer, ticks);
            } else if (node.captureTicks() > 0L) {
                long ticks = ownerUnits > 0 ? 0L : node.captureTicks() - PASS_TICKS;
                next = ticks > 0L ? node.withCapture(node.captureMindId(), ticks) : node.withCapture(null, 0L);
            } else {
                // An uncontested node with no progress is not rewritten and its fronts are not
                // touched.
                continue;
            }
            state.putTerritoryNode(next);
            // Fronts are updated from the record just stored, so they show the new progress.
            updateFrontControl(state, next, needed, now);
        }
    }

    private static void captureNode(MinecraftServer server, ServerLevel level, MultiMindWorldData state,
                                    TerritoryNodeRecord node, UUID capturer, long now) {
        UUID loser = node.ownerMindId();
        BlockPos pos = BlockPos.m_122022_(node.packedPosition());
        TerritoryNodeRecord captured;
        if (node.kind() == TerritoryNodeRecord.Kind.OUTPOST) {
            // The outpost changes hands only when the loaded block entity is bound to this very
            // node. Otherwise the node is only deactivated.
            if (level.m_7702_(pos) instanceof MindWarNodeBlockEntity anchor
                    && node.nodeId().equals(anchor.nodeId().orElse(null))) {
                anchor.rebind(capturer);
                captured = node.withOwner(capturer, false, now);
            } else {
                captured = node.withActive(false, now);
            }
        } else {
            Entity nest = node.anchorEntityId() == null ? null : level.m_8791_(node.anchorEntityId());
            if (nest != null) reaffiliate(nest, capturer);
            // The flag passed is nest == null, so it is true only when the nest entity could not
            // be reaffiliated here.
            captured = node.withOwner(capturer, nest == null, now);
        }
        state.putTerritoryNode(captured);
        // A deactivated outpost raises no outcomes or triggers.
        if (!captured.active()) return;
        UUID campaignId = WarStrategyFactRules.campaignIdFor(capturer, loser);
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        state.recordWarOverviewOutcome(new WarOverviewOutcome(campaignId, capturer, WarOverviewOutcome.Kind.NODE_CAPTURED, now));
        state.recordWarOverviewOutcome(new WarOverviewOutcome(campaignId, loser, WarOverviewOutcome.Kind.NODE_LOST, now));
        // Both triggers are non-urgent kinds, so they go through the strategy service's normal
        // coalescing.
        WarStrategyService.notifyTrigger(server, state, theater, campaignId, capturer, WarStrategyTrigger.NODE_CAPTURED, now);
        WarStrategyService.notifyTrigger(server, state, theater, campaignId, loser, WarStrategyTrigger.NODE_LOST, now);
    }

    /** Loaded fronts on this node show the capture progress, signed for the campaign's first Mind. */
    private static void updateFrontControl(MultiMindWorldData state, TerritoryNodeRecord node, long needed, long now) {
        for (WarFrontRecord front : new ArrayList<>(state.getWarFronts())) {
            if (front == null || !front.active() || !node.nodeId().equals(front.targetNodeId())) continue;
            // Progress is the fraction of needed ticks. For example, 300 of 600 gives 0.5, which
            // is shown as +0.5 when the first Mind captures and -0.5 when the second does. With no
            // capturer it is 0.
            double progress = node.captureMindId() == null ? 0.0D : (double) node.captureTicks() / needed;
            // The pair key starts with the campaign's first Mind.
            boolean firstCaptures = node.captureMindId() != null
                    && front.campaignPairKey().startsWith(node.captureMindId().toString());
            state.putWarFront(front.withControl(firstCaptures ? progress : -progress, now));
        }
    }

    /** Rebinds loaded anchors of nodes that changed owner while unloaded. */
    public static void reconcilePendingNodeTransfers(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        for (TerritoryNodeRecord node : new ArrayList<>(state.getTerritoryNodes())) {
            // Only active nodes flagged pendingRebind are handled.
            if (node == null || !node.active() || !node.pendingRebind()) continue;
            ServerLevel level = levelOf(server, node.dimension());
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            // A node in an unloaded area stays pending and is retried on a later call.
            if (level == null || !level.m_46805_(pos)) continue;
            if (node.kind() == TerritoryNodeRecord.Kind.OUTPOST) {
                // The block must still be bound to this node. If it is not, the node is
                // deactivated instead of rebound.
                if (level.m_7702_(pos) instanceof MindWarNodeBlockEntity anchor
                        && node.nodeId().equals(anchor.nodeId().orElse(null))) {
                    anchor.rebind(node.ownerMindId());
                    state.putTerritoryNode(node.withRebound(now));
                } else {
                    state.putTerritoryNode(node.withActive(false, now));
                }
            } else {
                Entity nest = node.anchorEntityId() == null ? null : level.m_8791_(node.anchorEntityId());
                // If the nest entity is not found, the node stays pending.
                if (nest != null) {
                    reaffiliate(nest, node.ownerMindId());
                    state.putTerritoryNode(node.withRebound(now));
                }
            }
        }
    }

    /**
     * Units of another Mind near a rival's nest or outpost (warning radius) raise one INTRUSION
     * relation event per node and intruder a minute.
     */
    public static void scanNodeIntrusions(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (server == null || tuning == null || !tuning.enabled() || !tuning.territoryEnabled()) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        // Cooldowns at least 1200 ticks old are purged first. An event at tick 5000 therefore
        // blocks the same pair until the scan at tick 6200 or later.
        LAST_INTRUSION.values().removeIf(last -> now - last >= INTRUSION_COOLDOWN_TICKS);
        for (TerritoryNodeRecord node : new ArrayList<>(state.getTerritoryNodes())) {
            if (node == null || !node.active() || node.kind() == TerritoryNodeRecord.Kind.CORE
                    || node.ownerMindId() == null) continue;
            ServerLevel level = levelOf(server, node.dimension());
            BlockPos pos = BlockPos.m_122022_(node.packedPosition());
            if (level == null || !level.m_46805_(pos)) continue;
            // The radius is never under CAPTURE_RADIUS. A warning radius of 8 still scans 16
            // blocks.
            for (UUID intruder : unitCounts(level, pos, Math.max(CAPTURE_RADIUS, tuning.warningRadius())).keySet()) {
                // Unlike capture, no conflict check applies here: any other Mind with units there
                // that is not archived counts.
                if (intruder.equals(node.ownerMindId()) || state.isArchived(intruder)) continue;
                String key = node.nodeId() + "|" + intruder;
                if (LAST_INTRUSION.containsKey(key)) continue;
                // The time is recorded before the event is applied, so later nodes in this scan
                // cannot raise a second event for the same pair.
                LAST_INTRUSION.put(key, now);
                state.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.INTRUSION, intruder,
                        node.ownerMindId(), null, now), tuning);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Anchors destroyed
    // ---------------------------------------------------------------------

    /** A core or nest died: a core node waits inactive for the core to return, a nest node is gone. */
    public static void onAnchorDestroyed(ServerLevel level, LivingEntity anchor, long now) {
        if (level == null || anchor == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        // Every node anchored by this entity is lost. The loop runs over a copy because loseNode
        // removes nodes.
        for (TerritoryNodeRecord node : new ArrayList<>(state.getTerritoryNodes())) {
            if (node != null && anchor.m_20148_().equals(node.anchorEntityId())) {
                loseNode(level.m_7654_(), state, node, now);
            }
        }
    }

    /** An outpost block was broken. */
    public static void onAnchorDestroyed(ServerLevel level, UUID nodeId, long now) {
        if (level == null || nodeId == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        for (TerritoryNodeRecord node : new ArrayList<>(state.getTerritoryNodes())) {
            if (node != null && nodeId.equals(node.nodeId())) loseNode(level.m_7654_(), state, node, now);
        }
    }

    private static void loseNode(MinecraftServer server, MultiMindWorldData state, TerritoryNodeRecord node, long now) {
        // A core node is kept inactive, so syncAnchoredNodes can reactivate it through coreByMind
        // when a core returns. Nest and outpost nodes are deleted.
        if (node.kind() == TerritoryNodeRecord.Kind.CORE) state.putTerritoryNode(node.withActive(false, now));
        else state.removeTerritoryNode(node.nodeId());
        // The check uses the node as passed in, so a node that was already inactive or had no
        // owner raises no events.
        if (!node.active() || node.ownerMindId() == null) return;
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        // One NODE_LOST outcome and trigger is sent for each campaign that involves the owner. No
        // capturer is credited.
        for (WarCampaignRecord campaign : new ArrayList<>(state.getAllWarCampaigns())) {
            if (!campaign.involves(node.ownerMindId())) continue;
            state.recordWarOverviewOutcome(new WarOverviewOutcome(campaign.campaignId(), node.ownerMindId(),
                    WarOverviewOutcome.Kind.NODE_LOST, now));
            WarStrategyService.notifyTrigger(server, state, theater, campaign.campaignId(), node.ownerMindId(),
                    WarStrategyTrigger.NODE_LOST, now);
        }
    }

    /** Registers a freshly placed outpost block as a node of the Mind and binds the block to it. */
    static TerritoryNodeRecord registerOutpost(ServerLevel level, MultiMindWorldData state, BlockPos pos,
                                               MindWarNodeBlockEntity anchor, UUID mindId, long now) {
        TerritoryNodeRecord node = TerritoryNodeRecord.create(mindId, TerritoryNodeRecord.Kind.OUTPOST,
                dimensionOf(level), pos.m_121878_(), null, now);
        // The block is bound to the new node id before the node is stored.
        anchor.bind(node.nodeId(), TerritoryNodeRecord.Kind.OUTPOST, mindId);
        state.putTerritoryNode(node);
        return node;
    }

    // ---------------------------------------------------------------------
    // Helpers shared by the war runtime
    // ---------------------------------------------------------------------

    static String dimensionOf(Level level) {
        // This string is what nodes store as their dimension and what levelOf is given back.
        return level.m_46472_().m_135782_().toString();
    }

    static ServerLevel levelOf(MinecraftServer server, String dimension) {
        // A null dimension, or a parse that returns null, gives a null level.
        ResourceLocation id = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    static Map<UUID, TerritoryNodeRecord> nodesById(MultiMindWorldData state) {
        Map<UUID, TerritoryNodeRecord> nodes = new HashMap<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            // If two records share a node id, the later one wins.
            if (node != null) nodes.put(node.nodeId(), node);
        }
        return nodes;
    }

    static WarFrontRecord findFront(MultiMindWorldData state, String pairKey, UUID attacker, UUID nodeId) {
        for (WarFrontRecord front : state.getWarFronts()) {
            // Only active fronts match. pairKey, attacker and nodeId must be non-null, since
            // equals is called on them.
            if (front != null && front.active() && pairKey.equals(front.campaignPairKey())
                    && attacker.equals(front.attackerMindId()) && nodeId.equals(front.targetNodeId())) {
                return front;
            }
        }
        return null;
    }

    /** Live affiliated units (not Mind bodies) per Mind within radius of the position. */
    static Map<UUID, Integer> unitCounts(ServerLevel level, BlockPos pos, double radius) {
        Map<UUID, Integer> counts = new HashMap<>();
        // The search area is a cube, not a sphere. With radius 16, mobs up to about 27.7 blocks
        // away at the corners are counted.
        AABB box = new AABB(pos.m_123341_() - radius, pos.m_123342_() - radius, pos.m_123343_() - radius,
                pos.m_123341_() + radius, pos.m_123342_() + radius, pos.m_123343_() + radius);
        // Cores and nests anchor nodes; they hold no ground as units.
        for (Mob mob : level.m_6443_(Mob.class, box, mob -> mob.m_6084_() && !MindIdentityManager.isMindEntity(mob)
                && !WarNativeNestCatalog.isNest(mob))) {
            UUID mind = MindAffiliationManager.getAffiliatedMindId(mob);
            // Mobs with no affiliation are not counted.
            if (mind != null) counts.merge(mind, 1, Integer::sum);
        }
        return counts;
    }

    /** The nest now fights for the new owner. */
    private static void reaffiliate(Entity nest, UUID mindId) {
        // The old affiliation is cleared before the nest is marked as deployed for the new Mind.
        MindAffiliationManager.clear(nest);
        MindAffiliationManager.markDeployed(nest, mindId);
    }
}
