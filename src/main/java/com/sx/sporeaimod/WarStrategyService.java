/*
 * Keeps one plan per campaign side in static maps keyed by campaign and mind. clearAll empties
 * them together, and each tick prunes them to sides of campaigns still in world data.
 * notifyTrigger only batches triggers into a Pending entry. tick finds due sides, calls decide for
 * a fresh plan and adjusts the quiet interval. It accepts a surrender when that trigger was in the
 * batch and briefs the mind when AI strategy is on. Briefings are limited per mind by a rolling
 * window of request ticks.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Each side of a campaign keeps a plan that fronts and deployments follow. Triggers (losses,
 * phase changes, lost nodes, a surrender offer) are coalesced for a few seconds and then cause
 * a reconsideration; with nothing happening a side reconsiders on the decision interval, backing
 * off up to the quiet maximum. Plans are decided by fixed rules; when the AI strategy is enabled
 * the Mind is also briefed through its dialogue, within the hourly request ceiling.
 */
public final class WarStrategyService {
    /**
     * Exhaustion at or above this value makes decide choose DEFEND before any other check.
     */
    private static final int EXHAUSTED_DEFENCE = 75;

    public enum PlanKind { HOLD, DEFEND, ATTACK_NODE, SIEGE_CORE }

    /**
     * decidedTick is the tick passed to decide, so a plan records when it was chosen.
     */
    public record Plan(PlanKind kind, UUID targetNodeId, long decidedTick) {}

    private record Key(UUID campaignId, UUID mindId) {}

    /**
     * Triggers gathered for one side until dueTick. dueTick is fixed when the entry is created and
     * is only pulled earlier by an urgent trigger.
     */
    private static final class Pending {
        long dueTick;
        final Set<WarStrategyTrigger> triggers = EnumSet.noneOf(WarStrategyTrigger.class);

        Pending(long dueTick) {
            this.dueTick = dueTick;
        }
    }

    private static final Map<Key, Pending> PENDING = new HashMap<>();
    private static final Map<Key, Plan> PLANS = new HashMap<>();
    /**
     * A side missing here has never decided and is due on the next tick call.
     */
    private static final Map<Key, Long> LAST_DECISION = new HashMap<>();
    /**
     * The side's idle interval. It doubles after each decision made without triggers, up to
     * quietMax, and returns to the base after a triggered decision.
     */
    private static final Map<Key, Long> QUIET_INTERVAL = new HashMap<>();
    /** Briefing ticks per Mind within the last game hour. */
    private static final Map<UUID, Deque<Long>> AI_REQUESTS = new HashMap<>();

    private WarStrategyService() {}

    /**
     * tick also calls this while the strategic theater is disabled, so re-enabling starts every
     * side with no plan and no history.
     */
    public static void clearAll() {
        PENDING.clear();
        PLANS.clear();
        LAST_DECISION.clear();
        QUIET_INTERVAL.clear();
        AI_REQUESTS.clear();
    }

    /** The side's current plan, or null before its first decision. */
    public static Plan planFor(UUID campaignId, UUID mindId) {
        return PLANS.get(new Key(campaignId, mindId));
    }

    public static void notifyTrigger(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning theater,
                                     UUID campaignId, UUID mindId, WarStrategyTrigger trigger, long now) {
        if (campaignId == null || mindId == null || trigger == null || theater == null
                || !theater.strategicTheaterEnabled()) return;
        // The due tick is set by the first trigger of a batch. With a 3-second coalesce at tick
        // 1000, the side is due at 1060; later non-urgent triggers join the batch without moving
        // that time.
        Pending pending = PENDING.computeIfAbsent(new Key(campaignId, mindId),
                key -> new Pending(now + theater.aiEventCoalesceSeconds() * 20L));
        pending.triggers.add(trigger);
        // An urgent trigger makes the batch due at the next tick call.
        if (trigger.urgent()) pending.dueTick = now;
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning theater, long now) {
        if (server == null || state == null || theater == null) return;
        if (!theater.strategicTheaterEnabled()) {
            clearAll();
            return;
        }
        // Seconds are converted to ticks at 20 per second, with a minimum of 1; quietMax is never
        // below the base interval.
        long baseInterval = Math.max(1L, theater.strategyDecisionIntervalSeconds() * 20L);
        long quietMax = Math.max(baseInterval, theater.aiQuietBackoffMaxSeconds() * 20L);
        Set<Key> live = new HashSet<>();
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            for (UUID side : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                Key key = new Key(campaign.campaignId(), side);
                live.add(key);
                Pending pending = PENDING.get(key);
                long interval = QUIET_INTERVAL.getOrDefault(key, baseInterval);
                Long last = LAST_DECISION.get(key);
                // A side is due when its batch has come due, when it has never decided, or when
                // its interval has passed since the last decision. Example: base 600, no triggers,
                // a decision at 1000 with interval 600 makes it due at 1600, after which its
                // interval is 1200.
                boolean due = (pending != null && now >= pending.dueTick) || last == null || now - last >= interval;
                if (!due) continue;
                Plan plan = decide(server, state, campaign, side, now);
                PLANS.put(key, plan);
                LAST_DECISION.put(key, now);
                // No triggers: the next idle reconsideration waits twice as long, capped at
                // quietMax.
                if (pending == null) {
                    QUIET_INTERVAL.put(key, Math.min(quietMax, interval * 2L));
                    continue;
                }
                // Any decision consumes a pending batch, even one that came due through the
                // interval before the batch's own due tick.
                PENDING.remove(key);
                QUIET_INTERVAL.put(key, baseInterval);
                // acceptSurrender does nothing unless this side is the offer's winner, so only the
                // winning side's decision commits it.
                if (pending.triggers.contains(WarStrategyTrigger.SURRENDER_OR_TRUCE)) {
                    acceptSurrender(server, state, campaign.campaignId(), side, now);
                }
                if (theater.aiStrategyEnabled()) brief(server, state, theater, campaign, side, plan, now);
            }
        }
        // Drops state for campaigns no longer in world data, including pending entries made by
        // notifyTrigger for keys that match no campaign.
        PENDING.keySet().retainAll(live);
        PLANS.keySet().retainAll(live);
        LAST_DECISION.keySet().retainAll(live);
        QUIET_INTERVAL.keySet().retainAll(live);
    }

    /**
     * A worn-out side defends; MOBILIZATION holds; from ESCALATION on, inside a core assault
     * window and with no recovery protection, a side besieges the enemy core; otherwise it
     * attacks the enemy nest or outpost nearest its own ground.
     */
    private static Plan decide(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                               UUID side, long now) {
        UUID enemy = campaign.opponentOf(side);
        // Exhaustion is checked before phase, so a worn-out side defends even during MOBILIZATION.
        if (campaign.exhaustion(side) >= EXHAUSTED_DEFENCE) return new Plan(PlanKind.DEFEND, null, now);
        if (campaign.phase() == WarPhase.MOBILIZATION) return new Plan(PlanKind.HOLD, null, now);
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        TerritoryNodeRecord ownAnchor = null;
        TerritoryNodeRecord enemyCore = null;
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !node.active()) continue;
            // ownAnchor ends as the side's last active core in list order, or its first active
            // node of any kind if it owns no core.
            if (side.equals(node.ownerMindId()) && (ownAnchor == null || node.kind() == TerritoryNodeRecord.Kind.CORE)) {
                ownAnchor = node;
            }
            // With several active enemy cores, the last one in list order is kept.
            if (enemy.equals(node.ownerMindId()) && node.kind() == TerritoryNodeRecord.Kind.CORE) enemyCore = node;
        }
        WarTuning tuning = WarTuning.fromConfig();
        // A siege needs all four: an enemy core, phase ESCALATION or CALAMITY, time since the
        // start inside the tuning's assault window, and no recovery protection for the pair.
        if (enemyCore != null && campaign.phase().ordinal() >= WarPhase.ESCALATION.ordinal()
                && tuning.inCoreAssaultWindow(now - campaign.startedTick()) && !recoveryProtected(server, state, side, enemy, now)) {
            return new Plan(PlanKind.SIEGE_CORE, enemyCore.nodeId(), now);
        }
        TerritoryNodeRecord target = null;
        double best = Double.MAX_VALUE;
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || !node.active() || !enemy.equals(node.ownerMindId())
                    || node.kind() == TerritoryNodeRecord.Kind.CORE) continue;
            // Nodes in another dimension, or every node when the side owns none, get a large fixed
            // distance, so any same-dimension node wins. The strict comparison keeps the first of
            // equally distant nodes. Example: squared distances 400 and 100 pick the node at 100.
            double distance = ownAnchor == null || !ownAnchor.dimension().equals(node.dimension())
                    ? Double.MAX_VALUE / 2 : distanceSq(ownAnchor, node);
            if (target == null || distance < best) {
                target = node;
                best = distance;
            }
        }
        // With no active non-core enemy node, the side holds even in later phases.
        return target == null ? new Plan(PlanKind.HOLD, null, now) : new Plan(PlanKind.ATTACK_NODE, target.nodeId(), now);
    }

    private static boolean recoveryProtected(MinecraftServer server, MultiMindWorldData state, UUID a, UUID b, long now) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MindRelationRecord relation = state.getRelation(a, b);
        // A missing relation record passes null, which isPairProtected treats as unprotected
        // because only HOSTILE and CONFLICT qualify.
        return WarRecoveryProtectionRules.isPairProtected(relation == null ? null : relation.state(),
                hive.isNativeRecoveryActive(a), hive.getRecoveryProtectionUntil(a),
                hive.isNativeRecoveryActive(b), hive.getRecoveryProtectionUntil(b), now);
    }

    /**
     * Squared block distance; decide only compares these values, so no square root is needed.
     */
    private static double distanceSq(TerritoryNodeRecord a, TerritoryNodeRecord b) {
        BlockPos p = BlockPos.m_122022_(a.packedPosition());
        BlockPos q = BlockPos.m_122022_(b.packedPosition());
        double dx = p.m_123341_() - q.m_123341_();
        double dy = p.m_123342_() - q.m_123342_();
        double dz = p.m_123343_() - q.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The winner takes an open surrender: the planned outcome is committed (nodes move, the
     * pair enters a truce) and anchors already loaded are rebound.
     */
    private static void acceptSurrender(MinecraftServer server, MultiMindWorldData state, UUID campaignId,
                                        UUID winner, long now) {
        WarSurrenderOffer offer = state.getSurrenderOffer(campaignId);
        WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
        // Returns without change for a missing or expired offer, a missing campaign, or a side
        // that is not the offer's winner.
        if (offer == null || campaign == null || offer.isExpired(now) || !winner.equals(offer.winnerMindId())) return;
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        // Only the loser's active non-core nodes are offered for transfer.
        WarOutcomeService.Transaction transaction = new WarOutcomeService.Transaction(offer.outcome(),
                campaign.firstMindId(), campaign.secondMindId(), offer.winnerMindId(), offer.loserMindId(),
                transferable(nodes, offer.loserMindId()), now);
        // Anchor facts are read before applyWarOutcome changes node ownership. Loaded anchors are
        // rebound afterwards from the updated node list.
        Map<UUID, WarNodeTransferRules.AnchorFacts> anchors = WarNodeTransferRules.readAnchors(server, nodes, transaction);
        state.applyWarOutcome(transaction, anchors, now);
        WarNodeTransferRules.rebindLoaded(server, state.getTerritoryNodes(), transaction);
    }

    private static List<UUID> transferable(List<TerritoryNodeRecord> nodes, UUID loser) {
        return nodes.stream().filter(node -> node != null && node.active() && loser.equals(node.ownerMindId())
                && node.kind() != TerritoryNodeRecord.Kind.CORE).map(TerritoryNodeRecord::nodeId).toList();
    }

    /** Tells the Mind (through its favored player's dialogue) how the war stands and what it decided. */
    private static void brief(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning theater,
                              WarCampaignRecord campaign, UUID side, Plan plan, long now) {
        // Request ticks are kept per mind, not per campaign, so briefings for all of a mind's
        // campaigns share one ceiling. Entries 72,000 ticks (3,600 seconds) old or older are
        // dropped first.
        Deque<Long> requests = AI_REQUESTS.computeIfAbsent(side, id -> new ArrayDeque<>());
        while (!requests.isEmpty() && now - requests.peekFirst() >= 72_000L) requests.pollFirst();
        // A ceiling of zero or less disables the limit.
        if (theater.aiMaxRequestsPerMindPerHour() > 0 && requests.size() >= theater.aiMaxRequestsPerMindPerHour()) return;
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(server.m_129783_(), side);
        // No briefing goes out without a favored player or for an archived mind. The request slot
        // is not spent in that case, because the tick is recorded only after these checks.
        if (favored == null || state.isArchived(side)) return;
        UUID enemy = campaign.opponentOf(side);
        String enemyName = HiveWorldData.get(server.m_129783_()).getMindName(enemy);
        String planText = switch (plan.kind()) {
            case HOLD -> "按兵不动，集结兵力";
            case DEFEND -> "收缩防守，保住自己的据点";
            case ATTACK_NODE -> "进攻对方最近的据点";
            case SIEGE_CORE -> "趁窗口围攻对方核心";
        };
        requests.addLast(now);
        // The message shows the phase name in lower case, the pressure rounded, and both sides'
        // exhaustion out of 100.
        HivemindAIController.enqueueMindRelationEvent(favored, side, "你与 " + enemyName + " 的战争进入"
                + campaign.phase().name().toLowerCase(Locale.ROOT) + "阶段（压力 " + Math.round(campaign.pressure())
                + "），你的战力消耗 " + campaign.exhaustion(side) + "/100，对方 " + campaign.exhaustion(enemy)
                + "/100。你的战略：" + planText + "。");
    }
}
