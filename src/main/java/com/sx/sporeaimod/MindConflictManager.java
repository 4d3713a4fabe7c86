/*
 * Applies the rules for fights between different Minds on the server, using Forge events, and
 * drives the war simulation. Changes of target and incoming damage are filtered by relation state,
 * by core and recovery protection, and by short-lived defense permits for one specific pair of
 * entities. Hits and deaths become relation and campaign events that update the shared world data
 * and may queue dialogue for a player. The server tick runs every 40 and 100 ticks. It advances
 * territory, relations, campaigns, strategy and background battles, then notices changes of
 * relation state and removes targets that are not allowed. Static maps hold cooldowns, permits and
 * the last seen state of each pair for the current session; server start empties them and rebuilds
 * the seen states from saved relations.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side glue for cross-Mind conflict: targeting/damage gates, relation event handling,
 * protection of players by their Minds, war campaign ticking and territory tracking.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindConflictManager {
    /**
     * Lets one defender entity target one aggressor entity, keyed by both entity UUIDs. The key is
     * ordered, so a permit for A against B gives B nothing against A.
     */
    private record DefensePermitKey(UUID defenderEntityId, UUID aggressorEntityId) {
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private MindConflictManager() {
    }

    /**
     * 240 ticks (12 seconds at 20 ticks per second) is the shortest gap between protection lines
     * for the same player, protector and aggressor.
     */
    private static final long DIALOGUE_COOLDOWN_TICKS = 20L * 12L;
    /**
     * 1200 ticks is the cooldown for event-driven relation dialogue per pair, and for core-victim
     * dialogue per cooldown key.
     */
    private static final long RELATION_DIALOGUE_COOLDOWN_TICKS = 20L * 60L;
    /**
     * A permit lasts 300 ticks from the moment it is granted, then lookups and pruning treat it as
     * expired.
     */
    private static final long DEFENSE_PERMIT_TICKS = 20L * 15L;
    /** Far enough in the past to allow the first emission without overflowing the subtraction. */
    private static final long NEVER_EMITTED = Long.MIN_VALUE / 4;
    /** Per-(player, protector, aggressor) defense-dialogue cooldown. */
    private record ConflictKey(UUID playerId, UUID protectorMindId, UUID aggressorMindId) { }
    /**
     * Holds the game time of the last protection line per key. Only emitProtectionDialogue writes
     * it, and server start clears it.
     */
    private static final Map<ConflictKey, Long> LAST_DIALOGUE = new HashMap<>();
    /**
     * Maps each ordered defender/aggressor pair to the tick its permit expires. Entries are
     * dropped on a lookup after expiry, by the 40-tick prune, and all at once while the system is
     * disabled.
     */
    private static final Map<DefensePermitKey, Long> DEFENSE_PERMITS = new HashMap<>();
    /**
     * Holds the last relation state seen per pair key, which observeRelationChanges compares with
     * saved relations to find transitions. A key that is missing reads as NEUTRAL.
     */
    private static final Map<String, MindRelationState> OBSERVED_RELATION_STATES = new HashMap<>();
    /**
     * Holds the game time of the last relation dialogue per pair; both transition and event
     * dialogue stamp it, but only event dialogue checks it.
     */
    private static final Map<String, Long> LAST_RELATION_DIALOGUE = new HashMap<>();
    /**
     * Holds cooldown stamps for core-victim dialogue. Unlike the other per-pair maps, it is
     * cleared only on server start and is never pruned by observation.
     */
    private static final Map<String, Long> LAST_CORE_DIALOGUE = new HashMap<>();
    /**
     * Holds the state last announced for each pair, so an announcement of the same state is not
     * repeated until a different state has been announced.
     */
    private static final Map<String, MindRelationState> LAST_EMITTED_RELATION_STATE = new HashMap<>();

    /**
     * The level is used only to reach its server: relations are always read from the one
     * world-data store that m_129783_ returns. Nulls, a Mind paired with itself, and pairs with no
     * record all give NEUTRAL.
     */
    public static MindRelationState relationState(ServerLevel level, UUID first, UUID second) {
        if (level == null || first == null || second == null || first.equals(second)) {
            return MindRelationState.NEUTRAL;
        }
        MindRelationRecord relation = MultiMindWorldData.get(level.m_7654_().m_129783_())
                .getRelation(first, second);
        return relation == null ? MindRelationState.NEUTRAL : relation.state();
    }

    public static boolean isInConflict(ServerLevel level, UUID first, UUID second) {
        // Only CONFLICT counts here; HOSTILE and UNEASY pairs are not treated as in conflict.
        return relationState(level, first, second) == MindRelationState.CONFLICT;
    }

    /**
     * Decides whether an affiliated mob may target an entity of a different Mind in the same
     * level. Unaffiliated or same-Mind pairs always get false. After the objective gate, either
     * the relation rules or a permit still in force for this exact pair is enough.
     */
    public static boolean canNativeRivalTarget(Mob source, LivingEntity target) {
        if (source == null || target == null || !(source.m_9236_() instanceof ServerLevel level)
                || source.m_9236_() != target.m_9236_()) {
            return false;
        }
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) {
            return false;
        }
        // Checked before the relation rules and the permit, so an objective veto can't be
        // overridden by a defense permit.
        if (!WarCombatObjectiveRuntime.mayTarget(source, target)) return false;
        MindRelationState relationState = relationState(level, sourceMind, targetMind);
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        // The core-defense zone only matters for HOSTILE pairs with border defense enabled; in
        // every other state canAttack gets false for inside.
        boolean inside = relationState == MindRelationState.HOSTILE && tuning.hostileBorderDefense()
                && MindTerritoryTracker.isInsideCoreDefense(
                        level, sourceMind, target, tuning.coreRadius());
        return MindConflictRules.canAttack(sourceMind, targetMind, relationState, inside)
                || hasSpecificDefensePermit(source, target, level.m_46467_());
    }

    /** Whether the source must leave the target alone because of core or recovery protection. */
    public static boolean isCoreAttackProtected(Mob source, LivingEntity target) {
        if (source == null || target == null || !(source.m_9236_() instanceof ServerLevel level)) return false;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        // Null Mind ids are passed through unchanged for the rules to judge. The protected flag
        // reflects the recovery window of the pair at the level's current game time.
        return WarRecoveryProtectionRules.mustDisengage(
                sourceMind, targetMind, isCoreMindEntity(target, targetMind),
                isRecoveryProtectedPair(level, sourceMind, targetMind, level.m_46467_()),
                isAutonomousMindUnit(source));
    }


    /**
     * Empties every per-session map and resets the helper runtimes, so cooldowns, permits and
     * caches from an earlier server do not carry over. It then seeds the seen states from saved
     * relations. Without that seeding, the first observation would see every non-NEUTRAL relation
     * as a fresh change away from NEUTRAL and announce it.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        LAST_DIALOGUE.clear();
        DEFENSE_PERMITS.clear();
        OBSERVED_RELATION_STATES.clear();
        LAST_RELATION_DIALOGUE.clear();
        LAST_CORE_DIALOGUE.clear();
        LAST_EMITTED_RELATION_STATE.clear();
        WarDeploymentScheduler.clearAll();
        WarTerritoryService.clearServer(server);
        WarStrategyService.clearAll();
        WarDetachmentRuntime.clearPendingArrivals();
        WarBattleEventRuntime.clear(server);
        MindAttentionTracker.global().clearAll();
        MindRelationChatListener.clearServer(server);
        MindRelationContextCache.clearAll();
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        for (MindRelationRecord relation : state.getAllRelations()) {
            String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
            // Blank pair keys are skipped here as they are in observeRelationChanges, so both
            // treat the same set of pairs.
            if (!key.isBlank()) {
                OBSERVED_RELATION_STATES.put(key, relation.state());
            }
        }
        // The context cache was cleared above, so it is rebuilt here for every Mind that appears
        // in a saved relation.
        rebuildRelationContextCache(server, state, server.m_129783_().m_46467_());
    }

    /**
     * Resolves campaigns off-screen for fronts and detachments the live world is not running.
     * Campaigns that are not due are skipped, and at most backgroundMaxCampaignsPerTick are
     * processed per call. Each one is simulated, settled, given casualties per side and control
     * shifts, then judged for an outcome, and finally passed through exhaustion triggers.
     */
    private static void runBackgroundSimulation(
            MinecraftServer server, MultiMindWorldData state, long now) {
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        if (!theater.backgroundSimulationEnabled()) return;
        Set<UUID> loadedDetachments = WarDetachmentRuntime.loadedDetachmentIds(server);
        // The excluded front ids are derived from loaded fronts and loaded detachments. They are
        // passed to the simulator and to the eligibility filters, so casualties and control
        // changes below touch only fronts outside the live world.
        Set<UUID> excludedFrontIds = WarBackgroundSimulator.excludedFrontIds(
                state.getWarDetachments(), WarDetachmentRuntime.loadedFrontIds(server, state),
                loadedDetachments);
        // Only campaigns that pass isDue reach the increment at the end, so skipped ones don't use
        // up the per-call budget; with a budget of 2, the third due campaign waits for a later
        // call.
        int processed = 0;
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (processed >= theater.backgroundMaxCampaignsPerTick()) break;
            if (!WarBackgroundSimulator.isDue(
                    campaign.lastBackgroundResolutionTick(), now, theater)) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId());
            String pairKey = MindConflictRules.pairKey(
                    campaign.firstMindId(), campaign.secondMindId());
            List<WarFrontRecord> eligibleFronts = WarBackgroundSimulator.unloadedFronts(
                    state.getWarFronts(), pairKey, excludedFrontIds);
            List<WarDetachmentRecord> eligibleDetachments = WarBackgroundSimulator.unloadedDetachments(
                    state.getWarDetachments(), campaignId, excludedFrontIds, loadedDetachments);
            WarBackgroundResult result = WarBackgroundSimulator.simulate(
                    campaign, state.getWarFronts(), state.getWarDetachments(),
                    excludedFrontIds, loadedDetachments,
                    campaignId.getMostSignificantBits(), now, theater);
            // Exhaustion is sampled before settlement so the trigger rules below can compare each
            // side's value before and after this resolution.
            int firstExhaustionBefore = campaign.exhaustion(campaign.firstMindId());
            int secondExhaustionBefore = campaign.exhaustion(campaign.secondMindId());
            WarBackgroundSettlement.apply(campaign, result, now);
            // Only a side whose strength delta is negative takes casualties, and the loss is
            // passed as a positive amount: a delta of -7 settles 7. The second side starts from
            // the lists the first side returned, so both losses add up before anything is saved.
            if (result.firstSideStrengthDelta() < 0 || result.secondSideStrengthDelta() < 0) {
                List<WarFrontRecord> fronts = state.getWarFronts();
                List<WarDetachmentRecord> detachments = state.getWarDetachments();
                if (result.firstSideStrengthDelta() < 0) {
                    WarBackgroundSettlement.SideSettlement side = WarBackgroundSettlement
                            .settleEligibleCasualties(campaign, campaign.firstMindId(),
                                    fronts, detachments, eligibleFronts, eligibleDetachments,
                                    -result.firstSideStrengthDelta());
                    fronts = side.fronts();
                    detachments = side.detachments();
                }
                if (result.secondSideStrengthDelta() < 0) {
                    WarBackgroundSettlement.SideSettlement side = WarBackgroundSettlement
                            .settleEligibleCasualties(campaign, campaign.secondMindId(),
                                    fronts, detachments, eligibleFronts, eligibleDetachments,
                                    -result.secondSideStrengthDelta());
                    fronts = side.fronts();
                    detachments = side.detachments();
                }
                // Every detachment from the settlement is written back. Fronts are saved only if
                // they carry this campaign's pair key, so fronts of other campaigns in the list
                // are not rewritten.
                for (WarDetachmentRecord detachment : detachments) {
                    state.putWarDetachment(detachment);
                }
                for (WarFrontRecord front : fronts) {
                    if (front != null && pairKey.equals(front.campaignPairKey())) {
                        state.putWarFront(front);
                    }
                }
            }
            if (result.anyChange()) {
                // Control shifts are limited to the eligible fronts found before simulation; the
                // list is read again from state, so casualty changes saved just above are
                // included.
                Set<UUID> eligibleIds = eligibleFronts.stream()
                        .map(WarFrontRecord::frontId)
                        .collect(Collectors.toUnmodifiableSet());
                for (WarFrontRecord front : WarBackgroundSettlement.shiftEligibleControl(
                        state.getWarFronts(), eligibleIds,
                        result.frontControlDelta(), now)) {
                    if (front != null && pairKey.equals(front.campaignPairKey())) {
                        state.putWarFront(front);
                    }
                }
            }
            // Runs for each due campaign even when the simulation changed nothing, because judging
            // also moves the territorial hold timers forward to now.
            judgeAndApplyOutcome(server, state, campaign, theater, now);
            MindRelationRecord campaignRelation = state.getRelation(
                    campaign.firstMindId(), campaign.secondMindId());
            // Checked again after judging, so no exhaustion triggers fire for a campaign that no
            // longer exists or whose pair is no longer at CONFLICT.
            if (state.getWarCampaignById(campaignId) != null
                    && campaignRelation != null
                    && campaignRelation.state() == MindRelationState.CONFLICT) {
                // Each trigger for the first side's change in exhaustion is first stored as a
                // major-casualties overview outcome, then forwarded to the strategy service for
                // that side's Mind.
                for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger : WarStrategyEventTriggerRules
                        .forExhaustionChange(campaign, campaign.firstMindId(),
                                firstExhaustionBefore,
                                campaign.exhaustion(campaign.firstMindId()), 100)) {
                    recordCasualtyOutcome(state, trigger, now);
                    WarStrategyService.notifyTrigger(server, state, theater,
                            trigger.campaignId(), trigger.mindId(), trigger.trigger(), now);
                }
                // Same handling for the second side, measured against the exhaustion it had before
                // this settlement.
                for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger : WarStrategyEventTriggerRules
                        .forExhaustionChange(campaign, campaign.secondMindId(),
                                secondExhaustionBefore,
                                campaign.exhaustion(campaign.secondMindId()), 100)) {
                    recordCasualtyOutcome(state, trigger, now);
                    WarStrategyService.notifyTrigger(server, state, theater,
                            trigger.campaignId(), trigger.mindId(), trigger.trigger(), now);
                }
            }
            processed++;
        }
    }

    /**
     * Records a MAJOR_CASUALTIES overview entry for the trigger's campaign and Mind at the given
     * tick; null state or trigger does nothing.
     */
    private static void recordCasualtyOutcome(
            MultiMindWorldData state, WarStrategyEventTriggerRules.CampaignEventTrigger trigger, long now) {
        if (state == null || trigger == null) return;
        state.recordWarOverviewOutcome(new WarOverviewOutcome(trigger.campaignId(), trigger.mindId(),
                WarOverviewOutcome.Kind.MAJOR_CASUALTIES, now));
    }

    /**
     * Decides whether a campaign ends. A side counts as dead if hive data marks it permanently
     * dead or world data has archived it. Each side's share of supplied territory moves its hold
     * timer before the outcome rules run. A surrender outcome only creates an offer; any other
     * ending is planned, checked against loaded anchors, committed, and then the anchors are
     * rebound.
     */
    private static void judgeAndApplyOutcome(MinecraftServer server, MultiMindWorldData state,
            WarCampaignRecord campaign, WarTheaterConfig.Tuning theater, long now) {
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        UUID firstMind = campaign.firstMindId();
        UUID secondMind = campaign.secondMindId();
        boolean firstDead = data.isPermanentlyDead(firstMind) || state.isArchived(firstMind);
        boolean secondDead = data.isPermanentlyDead(secondMind) || state.isArchived(secondMind);
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        int firstSupplied = suppliedNodeCount(nodes, firstMind, theater.supplyLinkDistance());
        int secondSupplied = suppliedNodeCount(nodes, secondMind, theater.supplyLinkDistance());
        // Each share is computed with the side's own count first: 3 supplied nodes against 1 gives
        // the calls (3, 1) and (1, 3).
        double firstShare = WarOutcomeFacts.suppliedShare(firstSupplied, secondSupplied);
        double secondShare = WarOutcomeFacts.suppliedShare(secondSupplied, firstSupplied);
        campaign.setTerritorialHoldSince(firstMind, WarOutcomeFacts.advanceHold(firstShare,
                campaign.territorialHoldSince(firstMind),
                theater.territorialVictoryShare(), now));
        campaign.setTerritorialHoldSince(secondMind, WarOutcomeFacts.advanceHold(secondShare,
                campaign.territorialHoldSince(secondMind),
                theater.territorialVictoryShare(), now));
        WarOutcomeRules.Outcome outcome = WarOutcomeRules.outcome(new WarOutcomeRules.Facts(
                firstDead, secondDead, firstShare, secondShare,
                campaign.territorialHoldSince(firstMind), campaign.territorialHoldSince(secondMind),
                campaign.exhaustion(firstMind), campaign.exhaustion(secondMind),
                false,
                campaign.lastMeaningfulCombatTick(), now), theater);
        // Hold timers set above stay in the campaign even when the result is CONTINUE.
        if (outcome == WarOutcomeRules.Outcome.CONTINUE) return;
        WarOutcomeService.Transaction tx = WarOutcomeService.plan(new WarOutcomeService.OutcomeFacts(
                outcome, firstMind, secondMind, firstDead, secondDead, firstShare, secondShare,
                campaign.exhaustion(firstMind), campaign.exhaustion(secondMind), nodes), now);
        if (outcome == WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                || outcome == WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER) {
            UUID campaignId = WarStrategyFactRules.campaignIdFor(firstMind, secondMind);
            WarSurrenderOffer offer = new WarSurrenderOffer(campaignId, tx.loserMindId(),
                    tx.winnerMindId(), outcome, now, now + 2400L);
            // The winner's strategy is notified only when world data accepts the offer. Both
            // surrender outcomes return without applying the transaction.
            if (state.offerSurrender(offer, now)) {
                WarStrategyService.notifyTrigger(server, state, theater, campaignId,
                        tx.winnerMindId(), WarStrategyTrigger.SURRENDER_OR_TRUCE, now);
            }
            return;
        }
        // Anchors are read before the commit, so applyWarOutcome can judge each transferred node
        // against what is really in the world at that moment.
        Map<UUID, WarNodeTransferRules.AnchorFacts> loadedTransferAnchors =
                authoritativeTransferredNodeAnchors(server, state, tx);
        state.applyWarOutcome(tx, loadedTransferAnchors, now);
        // Runs after the commit on purpose: rebinding checks that the saved node already names the
        // winner as owner.
        rebindTransferredNodes(server, state, tx);
    }

    /**
     * Points loaded anchors of transferred nodes at the winner. A node is skipped if its saved
     * owner is not the winner, its dimension can't be parsed or isn't present, its position isn't
     * loaded, or the block there is not an anchor.
     */
    private static void rebindTransferredNodes(MinecraftServer server, MultiMindWorldData state,
            WarOutcomeService.Transaction transaction) {
        if (server == null || state == null || transaction == null
                || transaction.winnerMindId() == null) return;
        for (UUID nodeId : transaction.transferredNodeIds()) {
            TerritoryNodeRecord node = nodeById(state, nodeId);
            if (node == null || !transaction.winnerMindId().equals(node.ownerMindId())) continue;
            // A null parse result skips the node rather than guessing a dimension.
            var dimension = ResourceLocation.m_135820_(node.dimension());
            if (dimension == null) continue;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, dimension));
            if (level == null) continue;
            BlockPos position = BlockPos.m_122022_(node.packedPosition());
            if (!level.m_46749_(position)
                    || !(level.m_7702_(position) instanceof MindWarNodeBlockEntity anchor)) continue;
            // Only rebind an anchor that still belongs to the loser and matches the recorded node.
            if (!nodeId.equals(anchor.nodeId().orElse(null))
                    || node.kind() != anchor.nodeKind().orElse(null)
                    || !transaction.loserMindId().equals(anchor.mindId().orElse(null))) continue;
            anchor.rebind(transaction.winnerMindId());
        }
    }

    /**
     * Scans saved nodes in order and returns the first whose id matches; a null id or no match
     * gives null.
     */
    private static TerritoryNodeRecord nodeById(MultiMindWorldData state, UUID nodeId) {
        if (nodeId == null) return null;
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && nodeId.equals(node.nodeId())) return node;
        }
        return null;
    }

    /** Reads each transferred anchor once before commit; unloaded anchors stay conservatively unavailable. */
    private static Map<UUID, WarNodeTransferRules.AnchorFacts> authoritativeTransferredNodeAnchors(
            MinecraftServer server, MultiMindWorldData state, WarOutcomeService.Transaction transaction) {
        // Missing inputs give an empty map, which leaves every transferred node without facts.
        if (server == null || state == null || transaction == null) return Map.of();
        Map<UUID, WarNodeTransferRules.AnchorFacts> anchors = new HashMap<>();
        for (UUID nodeId : transaction.transferredNodeIds()) {
            TerritoryNodeRecord node = nodeById(state, nodeId);
            // Nodes missing from state or with an unparsable dimension get no entry at all, unlike
            // unloaded ones, which are recorded as unloaded.
            if (node == null) continue;
            var dimension = ResourceLocation.m_135820_(node.dimension());
            if (dimension == null) continue;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, dimension));
            BlockPos position = BlockPos.m_122022_(node.packedPosition());
            // An absent level or unloaded chunk is recorded as unloaded. A loaded position without
            // an anchor is recorded as loaded with all fields null, so "nothing there" is kept
            // apart from "unknown".
            if (level == null || !level.m_46749_(position)) {
                anchors.put(nodeId, WarNodeTransferRules.AnchorFacts.unloaded());
            } else if (level.m_7702_(position) instanceof MindWarNodeBlockEntity anchor) {
                anchors.put(nodeId, WarNodeTransferRules.AnchorFacts.loaded(anchor.nodeId().orElse(null),
                        anchor.nodeKind().orElse(null), anchor.mindId().orElse(null)));
            } else {
                anchors.put(nodeId, WarNodeTransferRules.AnchorFacts.loaded(null, null, null));
            }
        }
        return Map.copyOf(anchors);
    }

    /**
     * Counts a Mind's supplied nodes. Dimensions are collected from active nodes it owns that have
     * a non-blank dimension name. Each dimension goes to the supply graph with a link test that
     * accepts every pair. Ids are merged in a set, so a node reported twice counts once. Null or
     * empty input, or a null Mind, gives 0.
     */
    private static int suppliedNodeCount(List<TerritoryNodeRecord> nodes, UUID mindId, int supplyLinkDistance) {
        if (nodes == null || nodes.isEmpty() || mindId == null) return 0;
        Set<String> dimensions = new HashSet<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.active() && mindId.equals(node.ownerMindId())
                    && node.dimension() != null && !node.dimension().isBlank()) {
                dimensions.add(node.dimension());
            }
        }
        // Supply is resolved separately within each dimension.
        Set<UUID> supplied = new HashSet<>();
        for (String dimension : dimensions) {
            supplied.addAll(WarSupplyGraph.suppliedNodeIds(nodes, mindId, dimension,
                    supplyLinkDistance, (left, right) -> true));
        }
        return supplied.size();
    }

    // ---------------------------------------------------------------------
    // Hooks: targeting / damage gates
    // ---------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Filters a mob's new target at LOW priority. Mobs returning home and mobs under an
        // objective veto lose their target, and a same-Mind target is refused. For different
        // Minds, recovery protection refuses the target; otherwise relation rules or a permit
        // decide, and an allowed target is un-cancelled. If either Mind is unknown, a spore mob
        // turning on a player is checked against that player's protective Minds.
        if (!(event.getEntity() instanceof Mob attacker)) {
            return;
        }
        LivingEntity newTarget = event.getNewTarget();
        // A null new target means the mob is dropping its target, which is never blocked.
        if (newTarget == null) {
            return;
        }
        if (WarRepatriationRuntime.isReturning(attacker)) {
            event.setCanceled(true);
            attacker.m_6710_(null);
            return;
        }

        if (!WarCombatObjectiveRuntime.mayTarget(attacker, newTarget)) {
            event.setCanceled(true);
            attacker.m_6710_(null);
            // Stopping navigation as well keeps the mob from walking on toward a target it may no
            // longer have.
            attacker.m_21573_().m_26573_();
            return;
        }

        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(newTarget);
        if (attackerMind != null && targetMind != null) {
            if (attackerMind.equals(targetMind)) {
                event.setCanceled(true);
                return;
            }
            if (attacker.m_9236_() instanceof ServerLevel level) {
                // Recovery protection is checked before relation rules, so neither CONFLICT nor a
                // permit lets a mob engage a protected pair.
                if (WarRecoveryProtectionRules.mustDisengage(attackerMind, targetMind,
                        isCoreMindEntity(newTarget, targetMind),
                        isRecoveryProtectedPair(level, attackerMind, targetMind, level.m_46467_()),
                        isAutonomousMindUnit(attacker))) {
                    event.setCanceled(true);
                    attacker.m_6710_(null);
                    return;
                }
                MindRelationState relationState = relationState(level, attackerMind, targetMind);
                MindConflictTuning tuning = MindConflictTuning.fromConfig();
                boolean inside = relationState == MindRelationState.HOSTILE
                        && tuning.hostileBorderDefense()
                        && MindTerritoryTracker.isInsideCoreDefense(
                                level, attackerMind, newTarget, tuning.coreRadius());
                boolean specificPermit = hasSpecificDefensePermit(attacker, newTarget, level.m_46467_());
                boolean allowed = MindConflictRules.canAttack(attackerMind, targetMind, relationState, inside)
                        || specificPermit;
                if (allowed) {
                    // An allowed cross-Mind target overrides cancellation by earlier listeners.
                    event.setCanceled(false);
                } else if (HiveBrain.isSporeEntity(attacker) || attacker instanceof HumanoidMindEntity) {
                    // A denied target is cancelled only for spore mobs and humanoid Mind entities;
                    // other affiliated mobs leave the event as earlier listeners set it.
                    event.setCanceled(true);
                }
            }
            // With both Minds known, this handler never reaches the player-protection path below.
            return;
        }

        if (!HiveBrain.isSporeEntity(attacker) || !(newTarget instanceof ServerPlayer player)) {
            return;
        }
        if (attackerMind == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        // If the attacker's own Mind protects this player, the new target is refused. Otherwise
        // other Minds that protect the player send defenders at the attacker.
        if (isProtectiveMind(player, attackerMind, data)) {
            event.setCanceled(true);
            return;
        }
        engageProtectiveMinds(player, attacker, attackerMind, data);
    }

    /**
     * Handles incoming damage in this order. Same-Mind hits are cancelled, then recovery-protected
     * pairs. Damage to a core is scaled by attacker type. Cross-Mind hits become relation and
     * campaign events, spore damage to a Mind Girl is rescaled, and the favored players of both
     * Minds get an advancement. Finally, a player hit by a spore mob triggers protection.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingIncomingDamage(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // The resolved attacker may be null; the Mind Girl branch below checks for that before
        // using it.
        Entity attacker = MindCombatSourceResolver.resolve(event.getSource());

        // Same-Mind friendly fire guard.
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        if (targetMind != null && targetMind.equals(attackerMind)) {
            event.setCanceled(true);
            // The target is cleared only if the attacker is aiming at this victim, so a stray hit
            // on an ally does not reset an unrelated target.
            if (attacker instanceof Mob attackerMob && attackerMob.m_5448_() == target) {
                attackerMob.m_6710_(null);
            }
            return;
        }

        if (target.m_9236_() instanceof ServerLevel level) {
            if (WarRecoveryProtectionRules.mustDisengage(
                    attackerMind, targetMind, isCoreMindEntity(target, targetMind),
                    isRecoveryProtectedPair(level, attackerMind, targetMind, level.m_46467_()),
                    isAutonomousMindUnit(attacker))) {
                event.setCanceled(true);
                if (attacker instanceof Mob attackerMob) attackerMob.m_6710_(null);
                return;
            }
            // The result depends on whether the target is a core, whether the attacker is a spore
            // and whether it is a player; the configured multiplier is passed through. A result of
            // zero or less cancels the hit outright.
            float scaledCoreDamage = MindCoreSporeDamageRules.scale(
                    event.getAmount(), WarCombatObjectiveRuntime.isCore(target),
                    HiveBrain.isSporeEntity(attacker), attacker instanceof ServerPlayer,
                    HiveConfig.MIND_CORE_SPORE_DAMAGE_MULTIPLIER.get());
            if (scaledCoreDamage <= 0.0F) { event.setCanceled(true); return; }
            event.setAmount(scaledCoreDamage);
        }

        // The same-Mind case returned above, so on this path the two Minds are known to differ.
        if (targetMind != null && attackerMind != null
                && target.m_9236_() instanceof ServerLevel level) {
            MindRelationPositionAchievementManager.onCrossMindDamage(
                    level, attacker, target, attackerMind, targetMind);
            MultiMindWorldData multi = MultiMindWorldData.get(level.m_7654_().m_129783_());
            // The event type follows the victim: a Mind Girl first, then the registered core,
            // otherwise an ordinary unit attack.
            MindRelationEvent.Type eventType = classifyAttackEvent(target, targetMind);
            MindRelationEvent relationEvent = new MindRelationEvent(eventType, attackerMind, targetMind,
                    null, level.m_46467_());
            MindConflictTuning tuning = MindConflictTuning.fromConfig();
            // Only the campaign update below checks enabled(); the relation event is always
            // offered to world data.
            boolean relationChanged = multi.applyRelationEvent(relationEvent, tuning);
            if (tuning.enabled()) {
                multi.applyWarCampaignEvent(relationEvent, WarTuning.fromConfig(),
                        HiveWorldData.get(level.m_7654_().m_129783_()));
            }
            // Dialogue needs a serious event and either a change of relation or an audience Mind
            // named by the core-dialogue rules, so a core hit can speak without changing the
            // relation.
            if (isSeriousRelationEvent(eventType)
                    && (relationChanged
                    || MindCoreConflictDialogueRules.audienceMind(
                    eventType, attackerMind, targetMind) != null)) {
                handleSeriousRelationEvent(level.m_7654_(), multi, attackerMind, targetMind,
                        eventType, level.m_46467_());
            }
            if (target instanceof HumanoidMindEntity && attacker != null
                    && HiveBrain.isSporeEntity(attacker)) {
                // 0.4 is used when the config entry is not registered.
                double multiplier = MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER != null
                        ? MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get()
                        : 0.4;
                float scaled = MindGirlDamageRules.scaleNormalDamage(
                        event.getAmount(), attackerMind, targetMind, true, multiplier);
                if (scaled <= 0.0f) {
                    event.setCanceled(true);
                    return;
                }
                // The event is un-cancelled before the positive scaled amount is set, so this
                // damage lands even if an earlier listener cancelled it.
                event.setCanceled(false);
                event.setAmount(scaled);
            }
            // The favored players of both Minds get `same_root_conflict` on any cross-Mind hit.
            grantConflictAdvancement(level, targetMind, attackerMind);
        }

        // Per-Mind protection check.
        if (!(target instanceof ServerPlayer player)) {
            // Protection below runs for every player hit, whether or not the cross-Mind block
            // above ran.
            return;
        }
        if (!(attacker instanceof Mob attackerMob) || !HiveBrain.isSporeEntity(attackerMob)) {
            return;
        }
        UUID aggressorMindId = MindAffiliationManager.getAffiliatedMindId(attackerMob);
        if (aggressorMindId == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        // As in target filtering, a spore whose own Mind protects this player can't hurt them: the
        // hit is cancelled and the mob drops its target.
        if (isProtectiveMind(player, aggressorMindId, data)) {
            event.setCanceled(true);
            attackerMob.m_6710_(null);
            return;
        }
        engageProtectiveMinds(player, attackerMob, aggressorMindId, data);
    }

    /**
     * Runs at LOWEST priority and skips cancelled deaths, so only deaths that go through are
     * counted. Nest anchors are cleaned up, player siding applied, and core death reported to
     * repatriation. Then a cross-Mind kill becomes a UNIT_KILL or CORE_DESTROYED event. When the
     * campaign accepts it, achievements and strategy triggers fire, and serious cases may speak.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        Entity attacker = MindCombatSourceResolver.resolve(event.getSource());
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        // Anchor cleanup runs for every eligible death, with or without an attacker.
        if (target.m_9236_() instanceof ServerLevel cleanupLevel
                && WarNativeNestCatalog.isEligibleEntity(target, targetMind)) {
            WarTerritoryService.onAnchorDestroyed(cleanupLevel, target, cleanupLevel.m_46467_());
        }

        // A player killing a Mind's unit counts as siding against that Mind.
        if (attacker instanceof ServerPlayer player && targetMind != null
                && target.m_9236_() instanceof ServerLevel player_level) {
            applyPlayerSidingIfRelevant(player, targetMind, player_level);
        }
        // Repatriation hears of every core death, including those with no affiliated killer.
        if (targetMind != null && target.m_9236_() instanceof ServerLevel coreLevel
                && isCoreMindEntity(target, targetMind)) {
            WarRepatriationRuntime.onCoreDestroyed(coreLevel, target, targetMind);
        }

        if (targetMind == null || attackerMind == null || targetMind.equals(attackerMind)) {
            return;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MindRelationEvent.Type eventType = isCoreMindEntity(target, targetMind)
                ? MindRelationEvent.Type.CORE_DESTROYED : MindRelationEvent.Type.UNIT_KILL;
        MultiMindWorldData multi = MultiMindWorldData.get(level.m_7654_().m_129783_());
        MindRelationEvent relationEvent = new MindRelationEvent(eventType, attackerMind, targetMind,
                null, level.m_46467_());
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        boolean relationChanged = multi.applyRelationEvent(relationEvent, tuning);
        // Stays false while the system is disabled, so no war achievement or strategy trigger
        // fires then.
        boolean lifecycleAccepted = false;
        if (tuning.enabled()) {
            lifecycleAccepted = multi.applyWarCampaignEvent(relationEvent, WarTuning.fromConfig(),
                    HiveWorldData.get(level.m_7654_().m_129783_()));
        }
        if (lifecycleAccepted && eventType == MindRelationEvent.Type.UNIT_KILL) {
            MindWarAchievementManager.onWarCampaignUnitKillCommitted(
                    level, multi, attackerMind, targetMind, level.m_46467_());
        }
        if (lifecycleAccepted) {
            UUID campaignId = WarStrategyFactRules.campaignIdFor(attackerMind, targetMind);
            WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
            for (WarStrategyEventTriggerRules.EventTrigger trigger : WarStrategyEventTriggerRules
                    .forRelationEvent(eventType, attackerMind, targetMind, true)) {
                WarStrategyService.notifyTrigger(level.m_7654_(), multi, theater, campaignId,
                        trigger.mindId(), trigger.trigger(), level.m_46467_());
            }
        }
        if (isSeriousRelationEvent(eventType)
                && (relationChanged
                || MindCoreConflictDialogueRules.audienceMind(
                eventType, attackerMind, targetMind) != null)) {
            handleSeriousRelationEvent(level.m_7654_(), multi, attackerMind, targetMind,
                    eventType, level.m_46467_());
        }
    }

    /**
     * Works only in the END phase on ticks divisible by 40 or 100. Tick 200 runs both blocks, tick
     * 300 only the 100-tick territory block, tick 120 only the 40-tick block. While disabled,
     * every 40th tick only clears permits and cross-Mind targets.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        int tick = server.m_129921_();
        boolean ok40 = (tick % 40) == 0;
        boolean ok100 = (tick % 100) == 0;
        if (!ok40 && !ok100) {
            return;
        }

        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        long gameTime = server.m_129783_().m_46467_();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();

        if (!tuning.enabled()) {
            if (ok40) {
                // At least make sure cached permits don't leak endlessly if the operator
                // disables the system mid-session.
                DEFENSE_PERMITS.clear();
                clearRelationDrivenCombat(server);
            }
            return;
        }

        // On ticks that match both intervals, territory work runs before the 40-tick block, so
        // relations and campaigns see the refreshed fronts and captures.
        if (ok100) {
            WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
            WarTerritoryService.refreshFronts(server, state, theater, gameTime);
            WarTerritoryService.tickLoadedCapture(server, state, theater, gameTime);
            WarTerritoryService.reconcilePendingNodeTransfers(
                    server, state, gameTime);
            WarTerritoryService.scanNodeIntrusions(server, tuning, gameTime);
        }

        if (!ok40) {
            return;
        }

        // Expired permits are pruned before this tick's target sweep uses them.
        pruneDefensePermits(gameTime);
        // The 40 passed in is the number of ticks since the last call, matching the modulus above.
        state.tickRelations(tuning, gameTime, 40L);
        // tickWarCampaigns fills this list with campaigns whose phase changed. Each one that still
        // exists then sends a phase-change trigger to both of its Minds.
        List<UUID> phaseChangedCampaigns = new ArrayList<>();
        state.tickWarCampaigns(HiveWorldData.get(server.m_129783_()), WarTuning.fromConfig(),
                gameTime, 40L, phaseChangedCampaigns);
        MindWarAchievementManager.reconcileCurrentCampaigns(server.m_129783_(), state);
        WarDeploymentScheduler.tick(server, state, gameTime);
        WarTheaterConfig.Tuning strategyTheater = WarTheaterConfig.snapshot();
        for (UUID changedCampaignId : phaseChangedCampaigns) {
            WarCampaignRecord changed = state.getWarCampaignById(changedCampaignId);
            if (changed == null) continue;
            WarStrategyService.notifyTrigger(server, state, strategyTheater, changedCampaignId,
                    changed.firstMindId(), WarStrategyTrigger.CAMPAIGN_PHASE_CHANGE, gameTime);
            WarStrategyService.notifyTrigger(server, state, strategyTheater, changedCampaignId,
                    changed.secondMindId(), WarStrategyTrigger.CAMPAIGN_PHASE_CHANGE, gameTime);
        }
        WarStrategyService.tick(server, state, strategyTheater, gameTime);
        WarDetachmentRuntime.tickMaterialization(server, state, strategyTheater, gameTime);
        WarDetachmentRuntime.tickOrders(server, state, gameTime);
        WarDetachmentRuntime.tickLoaded(server, state, gameTime);
        WarBattleEventRuntime.tick(server, state, gameTime);
        runBackgroundSimulation(server, state, gameTime);

        // 1200 is a multiple of 40, so this check only passes on every 1200th tick, once a minute:
        // tick 2400 passes, tick 2440 does not.
        if (server.m_129921_() % (20L * 60L) == 0L) {
            settlePlayerAttention(server, state, tuning, gameTime);
        }

        // Observation runs after the relation and campaign ticks, so state changes they made are
        // noticed in the same tick.
        observeRelationChanges(server, state, tuning, gameTime);
        sanitizeCrossMindTargets(server, tuning, gameTime);

        // Mind Girl autoprotect.
        for (ServerLevel level : server.m_129785_()) {
            // Each live Mind Girl of a non-archived Mind draws attackable spore mobs within 64
            // blocks onto herself and, when idle, targets the nearest of them.
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof HumanoidMindEntity mindGirl) || !mindGirl.m_6084_()) {
                    continue;
                }
                UUID girlMindId = MindIdentityManager.ensureMindId(mindGirl);
                if (girlMindId == null || state.isArchived(girlMindId)) {
                    continue;
                }
                AABB searchBox = mindGirl.m_20191_().m_82400_(64.0D);
                Mob nearestHostile = null;
                double nearestDistSq = Double.MAX_VALUE;
                // The search box is her bounding box grown by 64 blocks, and only entities passing
                // the spore check are candidates.
                for (Mob candidate : level.m_6443_(Mob.class, searchBox,
                        HiveBrain::isSporeEntity)) {
                    if (!candidate.m_6084_() || candidate == mindGirl) {
                        continue;
                    }
                    UUID candidateMind = MindAffiliationManager.getAffiliatedMindId(candidate);
                    MindRelationState relation = relationState(level, candidateMind, girlMindId);
                    // inside is passed as false, so the core-defense zone never widens what counts
                    // as attackable for this check.
                    if (!MindConflictRules.canAttack(candidateMind, girlMindId, relation, false)) {
                        continue;
                    }
                    // A candidate is redirected only if it has no live target or is aiming at
                    // something of its own Mind. A spore already fighting elsewhere keeps its
                    // target but still counts when finding the nearest.
                    if (candidate.m_5448_() == null
                            || !candidate.m_5448_().m_6084_()
                            || MindAffiliationManager.isAffiliatedWith(candidate.m_5448_(), candidateMind)) {
                        candidate.m_6710_(mindGirl);
                    }
                    // Squared distances are compared directly, so no square root is needed to find
                    // the nearest.
                    double distSq = candidate.m_20280_(mindGirl);
                    if (distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                        nearestHostile = candidate;
                    }
                }
                // She switches only when she has no live target, so a fight in progress is not
                // interrupted.
                if (nearestHostile != null && (mindGirl.m_5448_() == null
                        || !mindGirl.m_5448_().m_6084_())) {
                    mindGirl.m_6710_(nearestHostile);
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onWarNodeBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(level.m_7702_(event.getPos()) instanceof MindWarNodeBlockEntity anchor)) return;
        // Only anchors that carry a node id report destruction; an anchor without one is ignored.
        anchor.nodeId().ifPresent(anchorId -> WarTerritoryService.onAnchorDestroyed(
                level, anchorId, level.m_46467_()));
    }

    /**
     * Compares each saved relation with the last state seen. On a change it records the new state
     * and rebuilds the context of both Minds; this rebuild happens even with dialogue off. When
     * dialogue is on, the dispatch rules pick who hears it. Pairs no longer saved are then dropped
     * from the three per-pair maps.
     */
    private static void observeRelationChanges(
            MinecraftServer server, MultiMindWorldData state, MindConflictTuning tuning, long gameTime) {
        Set<String> livePairs = new HashSet<>();
        for (MindRelationRecord relation : state.getAllRelations()) {
            String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
            if (key.isBlank()) {
                continue;
            }
            livePairs.add(key);
            // A pair first seen in a state other than NEUTRAL counts as a change from NEUTRAL.
            MindRelationState previous = OBSERVED_RELATION_STATES.getOrDefault(key, MindRelationState.NEUTRAL);
            MindRelationState current = relation.state();
            if (previous == current) {
                continue;
            }
            OBSERVED_RELATION_STATES.put(key, current);
            refreshRelationContext(server, state, relation.firstMindId(), gameTime);
            refreshRelationContext(server, state, relation.secondMindId(), gameTime);
            MindRelationDialogueDispatchRules.Decision dispatch =
                    MindRelationDialogueDispatchRules.decisionFor(relation, previous, current);
            if (!tuning.dialogueEnabled()) {
                continue;
            }
            switch (dispatch.audience()) {
                case BOTH -> emitRelationDialogue(server, state, relation, previous, current, null, gameTime, true);
                case TARGET_ONLY -> emitRelationDialogue(server, state, relation, previous, current, null,
                        gameTime, true, dispatch.targetOnlyMindId());
                // Other audiences record the new state but queue no dialogue.
                default -> { }
            }
        }
        // LAST_CORE_DIALOGUE is not pruned here; its keys are built from more than the pair and
        // stay until server start.
        OBSERVED_RELATION_STATES.keySet().removeIf(key -> !livePairs.contains(key));
        LAST_RELATION_DIALOGUE.keySet().removeIf(key -> !livePairs.contains(key));
        LAST_EMITTED_RELATION_STATE.keySet().removeIf(key -> !livePairs.contains(key));
    }

    /**
     * Only attacks on a Mind Girl or a core, and a core's destruction, are serious; unit attacks
     * and unit kills are not.
     */
    private static boolean isSeriousRelationEvent(MindRelationEvent.Type type) {
        return type == MindRelationEvent.Type.MIND_GIRL_ATTACK
                || type == MindRelationEvent.Type.CORE_ATTACK
                || type == MindRelationEvent.Type.CORE_DESTROYED;
    }

    /**
     * Rebuilds context for both Minds first, even with dialogue disabled. If the core-dialogue
     * rules name an audience, only the victim speaks. Otherwise both sides get event dialogue
     * under the per-pair cooldown. Passing the current state as both previous and current, with
     * stateTransition false, marks it as an event rather than a transition.
     */
    private static void handleSeriousRelationEvent(MinecraftServer server, MultiMindWorldData state,
                                                   UUID attackerMind, UUID targetMind, MindRelationEvent.Type type, long gameTime) {
        if (server == null || state == null || attackerMind == null
                || targetMind == null || type == null) {
            return;
        }
        refreshRelationContext(server, state, attackerMind, gameTime);
        refreshRelationContext(server, state, targetMind, gameTime);
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled() || !tuning.dialogueEnabled()) return;
        if (MindCoreConflictDialogueRules.audienceMind(type, attackerMind, targetMind) != null) {
            emitCoreVictimDialogue(server, state, attackerMind, targetMind, type, gameTime);
            return;
        }
        MindRelationRecord relation = state.getRelation(attackerMind, targetMind);
        if (relation == null) return;
        emitRelationDialogue(server, state, relation, relation.state(), relation.state(), type, gameTime, false);
    }

    /**
     * Speaks only to the victim Mind, with the attacker as opponent. The cooldown key is built
     * from the pair, the victim and the event type; a blank key means no dialogue.
     */
    private static void emitCoreVictimDialogue(MinecraftServer server, MultiMindWorldData state,
                                               UUID attackerMind, UUID targetMind, MindRelationEvent.Type type, long gameTime) {
        MindRelationRecord relation = state.getRelation(attackerMind, targetMind);
        if (relation == null) return;
        String pair = MindConflictRules.pairKey(attackerMind, targetMind);
        String key = MindCoreConflictDialogueRules.cooldownKey(pair, targetMind, type);
        if (key.isBlank()) return;
        long last = LAST_CORE_DIALOGUE.getOrDefault(key, NEVER_EMITTED);
        if (!MindCoreConflictDialogueRules.mayEmit(
                gameTime, last, RELATION_DIALOGUE_COOLDOWN_TICKS)) return;
        // Stamped before queuing, so the cooldown starts even when no player is online to deliver
        // the line.
        LAST_CORE_DIALOGUE.put(key, gameTime);
        enqueueRelationDialogueForMind(server, state, targetMind, attackerMind,
                relation.state(), relation.state(), type, gameTime);
    }

    private static void rebuildRelationContextCache(MinecraftServer server,
            MultiMindWorldData state, long gameTime) {
        // Each Mind appearing in any relation is collected once in a set and refreshed once.
        if (server == null || state == null) return;
        Set<UUID> mindIds = new HashSet<>();
        for (MindRelationRecord relation : state.getAllRelations()) {
            mindIds.add(relation.firstMindId());
            mindIds.add(relation.secondMindId());
        }
        for (UUID mindId : mindIds) {
            refreshRelationContext(server, state, mindId, gameTime);
        }
    }

    private static void refreshRelationContext(MinecraftServer server,
            MultiMindWorldData state, UUID mindId, long gameTime) {
        if (server == null || state == null || mindId == null) return;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // The context is built from the Mind's relations, the archived ids and a name lookup, then
        // stored in the cache for that Mind.
        String context = MindRelationContextBuilder.build(mindId, state.getRelationsFor(mindId),
                state.getArchivedMindIds(), hive::getMindName, gameTime);
        MindRelationContextCache.put(mindId, context);
    }

    private static void emitRelationDialogue(MinecraftServer server, MultiMindWorldData state,
                                              MindRelationRecord relation, MindRelationState previous, MindRelationState current,
                                              MindRelationEvent.Type serious, long gameTime, boolean stateTransition) {
        // With no target-only Mind, both sides of the relation hear the dialogue.
        emitRelationDialogue(
                server, state, relation, previous, current, serious, gameTime, stateTransition, null);
    }

    /**
     * Transition dialogue is deduplicated by announced state, event dialogue by the one-minute
     * cooldown. Both paths stamp time and state, so a transition also restarts the event cooldown:
     * an announcement at tick 10000 blocks event dialogue for ticks 10000 to 11199.
     */
    private static void emitRelationDialogue(MinecraftServer server, MultiMindWorldData state,
                                              MindRelationRecord relation, MindRelationState previous, MindRelationState current,
                                              MindRelationEvent.Type serious, long gameTime, boolean stateTransition,
                                              UUID targetOnlyMindId) {
        if (server == null || state == null || relation == null) {
            return;
        }
        String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
        if (key.isBlank()) {
            return;
        }
        if (stateTransition) {
            if (LAST_EMITTED_RELATION_STATE.get(key) == current) {
                // This state has already been announced for the pair.
                return;
            }
        } else {
            long lastDialogue = LAST_RELATION_DIALOGUE.getOrDefault(key, NEVER_EMITTED);
            if (gameTime - lastDialogue < RELATION_DIALOGUE_COOLDOWN_TICKS) {
                return;
            }
        }
        LAST_RELATION_DIALOGUE.put(key, gameTime);
        LAST_EMITTED_RELATION_STATE.put(key, current);

        // A target-only Mind must be one side of the relation; only it is addressed, with the
        // other side as opponent.
        if (targetOnlyMindId != null) {
            UUID opponent;
            if (targetOnlyMindId.equals(relation.firstMindId())) {
                opponent = relation.secondMindId();
            } else if (targetOnlyMindId.equals(relation.secondMindId())) {
                opponent = relation.firstMindId();
            } else {
                return;
            }
            enqueueRelationDialogueForMind(server, state, targetOnlyMindId, opponent, previous,
                    current, serious, gameTime);
            return;
        }

        enqueueRelationDialogueForMind(server, state, relation.firstMindId(),
                relation.secondMindId(), previous, current, serious, gameTime);
        enqueueRelationDialogueForMind(server, state, relation.secondMindId(),
                relation.firstMindId(), previous, current, serious, gameTime);
    }

    /**
     * Nothing is queued if either Mind is archived.
     */
    private static void enqueueRelationDialogueForMind(MinecraftServer server,
                                                        MultiMindWorldData state, UUID mindId, UUID opponentMindId,
                                                        MindRelationState previous, MindRelationState current,
                                                        MindRelationEvent.Type serious, long gameTime) {
        if (state.isArchived(mindId) || state.isArchived(opponentMindId)) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());

        // Prefer the Mind's favored player; otherwise use any online player whose active Mind
        // is this one. Without a player there is nobody to deliver the dialogue to, so skip.
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(server.m_129783_(), mindId);
        if (favored == null) {
            for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
                if (mindId.equals(MindIdentityManager.resolveActiveMind(candidate))) {
                    favored = candidate;
                    break;
                }
            }
        }
        if (favored == null) {
            return;
        }

        String opponentName = hive.getMindName(opponentMindId);
        String description;
        // Serious events use a fact line; transitions use a line naming the opponent and both
        // state labels. Either way the renderer then wraps it with the current state and event
        // type.
        if (serious != null) {
            description = seriousEventFact(
                    serious, mindId, opponentMindId, opponentName,
                    state.getRelation(mindId, opponentMindId));
        } else {
            description = "你与 " + opponentName + " 的关系阶段刚刚由 "
                    + stateLabel(previous) + " 变为 " + stateLabel(current) + "。";
        }
        description = MindRelationEventPrompt.render(description, current, serious);
        HivemindAIController.enqueueMindRelationEvent(favored, mindId, description);
    }

    private static String seriousEventFact(MindRelationEvent.Type serious, UUID mindId,
            UUID opponentMindId, String opponentName, MindRelationRecord relation) {
        // The addressed Mind counts as the attacker only if it is the source of the relation's
        // latest major event. With no record or no events, it is told it was the one attacked.
        boolean fromCurrentMind = relation != null && mindId.equals(
                relation.majorEvents().isEmpty()
                        ? null
                        : relation.majorEvents().get(relation.majorEvents().size() - 1).sourceMindId());
        return switch (serious) {
        case MIND_GIRL_ATTACK -> fromCurrentMind
                ? "你刚刚直接袭击了 " + opponentName + " 的心智本体。"
                : opponentName + " 刚刚直接袭击了你的心智本体。";
        // Both core event types share the core-victim fact line; any other type gets a generic
        // line about a serious clash.
        case CORE_ATTACK, CORE_DESTROYED -> MindRelationEventPrompt.coreVictimFact(
                serious, opponentName);
        default -> "你与 " + opponentName + " 之间刚刚发生了一次严重冲突事件。";
        };
    }

    /**
     * A null state gets its own unknown label; the switch expression has a branch for each of the
     * five states.
     */
    private static String stateLabel(MindRelationState state) {
        if (state == null) return "未知";
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    // ---------------------------------------------------------------------
    // Core lifecycle helpers
    // ---------------------------------------------------------------------

    private static MindRelationEvent.Type classifyAttackEvent(LivingEntity target, UUID targetMindId) {
        // The Mind Girl check comes first, so a humanoid Mind entity is classed as a Mind Girl
        // attack, never as a core.
        if (target instanceof HumanoidMindEntity) {
            return MindRelationEvent.Type.MIND_GIRL_ATTACK;
        }
        if (isCoreMindEntity(target, targetMindId)) {
            return MindRelationEvent.Type.CORE_ATTACK;
        }
        return MindRelationEvent.Type.UNIT_ATTACK;
    }

    private static boolean isCoreMindEntity(LivingEntity target, UUID targetMindId) {
        if (target == null || targetMindId == null) {
            return false;
        }
        // Humanoid Mind entities are never cores, even if registered as the Mind's entity.
        if (target instanceof HumanoidMindEntity) {
            return false;
        }
        if (!MindIdentityManager.isMindEntity(target)) {
            return false;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        // A Mind entity is the core only if it is the exact instance registered for that Mind. At
        // LivingDeathEvent the dying core is no longer alive, so the lookup passes over it: it was the
        // core when no other body of the Mind stands.
        Entity registered = MindIdentityManager.findMindEntity(server, targetMindId);
        return registered == target || (registered == null && !target.m_6084_());
    }

    /**
     * Siding applies only when the player's active Mind differs from the dead unit's Mind and the
     * pair is HOSTILE or in CONFLICT. The event names the player's Mind as source and the dead
     * Mind as target, and carries the player's UUID.
     */
    private static void applyPlayerSidingIfRelevant(ServerPlayer player, UUID deadMind, ServerLevel level) {
        if (player == null || deadMind == null || level == null) {
            return;
        }
        UUID playerActiveMind = MindIdentityManager.resolveActiveMind(player);
        if (playerActiveMind == null || playerActiveMind.equals(deadMind)) {
            return;
        }
        MindRelationState state = relationState(level, playerActiveMind, deadMind);
        if (state == MindRelationState.HOSTILE || state == MindRelationState.CONFLICT) {
            boolean accepted = MultiMindWorldData.get(level.m_7654_().m_129783_())
                    .applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.PLAYER_SIDED,
                            playerActiveMind, deadMind, player.m_20148_(), level.m_46467_()),
                            MindConflictTuning.fromConfig());
            // The achievement record is kept only when world data accepted the siding event.
            if (accepted) {
                // Count the siding for achievements.
                MindAchievementWorldData.get(level.m_7654_().m_129783_())
                        .recordPlayerSided(player.m_20148_(), playerActiveMind, deadMind, level.m_46467_());
            }
        }
    }

    // ---------------------------------------------------------------------
    // Peaceful player protection
    // ---------------------------------------------------------------------

    private static void engageProtectiveMinds(ServerPlayer player, LivingEntity aggressor,
                                               UUID aggressorMindId, HiveWorldData data) {
        // Checks every known Mind except the aggressor's that protects this player. Only a Mind
        // that got at least one defender moving records attention, grants the advancement and may
        // speak.
        if (player == null || aggressor == null || aggressorMindId == null || data == null) {
            return;
        }
        for (UUID candidate : data.getKnownMindIds()) {
            if (candidate == null || candidate.equals(aggressorMindId)
                    || !isProtectiveMind(player, candidate, data)) {
                continue;
            }
            int engaged = orderDefenders(player, candidate, aggressor);
            if (engaged <= 0) {
                continue;
            }
            MindAttentionTracker.global().record(player.m_20148_(), candidate,
                    MindAttentionTracker.AttentionKind.PROTECTED, player.m_284548_().m_46467_());
            HivemindAIController.grantAdvancement(player, "protected_by_her");
            emitProtectionDialogue(player, candidate, aggressorMindId, engaged, data);
        }
    }

    /**
     * A Mind protects the player only if it is not archived, not permanently dead, its Mind Girl
     * is not dormant and it is not hibernating. The player's affection for it must also reach the
     * configured threshold; a value equal to the threshold counts.
     */
    private static boolean isProtectiveMind(ServerPlayer player, UUID protectiveMindId, HiveWorldData data) {
        if (player == null || protectiveMindId == null || data == null) return false;
        long now = player.m_284548_().m_46467_();
        if (MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_())
                .isArchived(protectiveMindId)) {
            return false;
        }
        if (data.isPermanentlyDead(protectiveMindId)) return false;
        if (data.isMindGirlDormant(protectiveMindId)) return false;
        // Hibernation holds while now is strictly before the stored end tick; at the end tick
        // itself the Mind protects again.
        if (now < data.getHibernationUntil(protectiveMindId)) return false;
        double affection = HivemindAIController.getAffection(player, protectiveMindId);
        return affection >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    /**
     * Sends the Mind's helpers within 64 blocks of the player at the aggressor. They must be
     * alive, not tagged spore_peaceful_helper, and both helpers and affiliates of the Mind. The
     * Mind Girl joins if she is alive in the same level within 96 blocks. The aggressor itself is
     * skipped, and the count returned adds them up: 3 helpers plus the girl gives 4.
     */
    private static int orderDefenders(ServerPlayer player, UUID protectiveMindId, LivingEntity aggressor) {
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(64.0D);
        int engaged = 0;
        for (Mob mob : level.m_6443_(Mob.class, box, m -> m.m_6084_()
                && !m.m_19880_().contains("spore_peaceful_helper")
                && MindIdentityManager.isHelperForMind(m, protectiveMindId)
                && MindAffiliationManager.isAffiliatedWith(m, protectiveMindId))) {
            if (mob == aggressor) continue;
            // The permit is granted before the target is set, so the target filter, which runs
            // when the target changes, already finds it and lets a defender attack even a neutral
            // Mind's unit.
            grantDefensePermit(mob, aggressor, level.m_46467_());
            mob.m_6710_(aggressor);
            engaged++;
        }
        Entity girl = MindIdentityManager.findMindEntity(player.m_20194_(), protectiveMindId);
        if (girl instanceof HumanoidMindEntity mindGirl
                && mindGirl.m_9236_() == level
                && mindGirl.m_6084_()
                && mindGirl.m_20270_(player) <= 96.0F
                && mindGirl != aggressor) {
            grantDefensePermit(mindGirl, aggressor, level.m_46467_());
            mindGirl.m_6710_(aggressor);
            engaged++;
        }
        return engaged;
    }

    /**
     * Runs once a minute. It first settles attention achievements. Then, if jealousy is on with
     * positive intensity, it handles each online player who has relationships with at least two
     * eligible Minds. Jealousy deltas become PLAYER_SIDED events, with the envied Mind as source
     * and the jealous Mind as target.
     */
    private static void settlePlayerAttention(MinecraftServer server, MultiMindWorldData state,
                                               MindConflictTuning tuning, long gameTime) {
        if (server == null || state == null || tuning == null) {
            return;
        }
        MindRelationPositionAchievementManager.onAttentionSettlement(server, state, gameTime);
        if (!tuning.jealousyEnabled() || tuning.intensity() <= 0.0) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MindAttentionTracker tracker = MindAttentionTracker.global();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Set<UUID> known = new HashSet<>();
            for (UUID mindId : hive.getKnownMindIds()) {
                if (mindId == null || !state.acceptsDynamicRelationEvent(mindId)
                        || hive.isPermanentlyDead(mindId)) {
                    continue;
                }
                // Only Minds that have a relationship with this player take part.
                if (hive.hasMindPlayerRelationship(mindId, player.m_20148_())) known.add(mindId);
            }
            // With fewer than two Minds there is nothing to be jealous between.
            if (known.size() < 2) continue;
            Map<UUID, MindAttentionTracker.JealousyDelta> deltas = tracker.computeJealousy(
                    player.m_20148_(), known, gameTime);
            for (MindAttentionTracker.JealousyDelta delta : deltas.values()) {
                // Intensity can only shrink the delta: a delta of 5 with intensity 0.5 gives 2.5,
                // while intensity 2 leaves 5. The event then uses a tuning copy with intensity
                // magnitude / 10, here 0.25.
                double magnitude = Math.min(delta.jealousyDelta(),
                        delta.jealousyDelta() * tuning.intensity());
                if (magnitude <= 0.0) continue;
                MindConflictTuning scaled = withIntensity(tuning, magnitude / 10.0);
                state.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.PLAYER_SIDED,
                        delta.jealousOf(), delta.jealousMindId(), player.m_20148_(), gameTime), scaled);
            }
        }
    }

    private static MindConflictTuning withIntensity(MindConflictTuning tuning, double intensity) {
        // Copies every tuning field and replaces only the intensity.
        return new MindConflictTuning(tuning.enabled(), tuning.jealousyEnabled(),
                tuning.territoryEnabled(), tuning.dialogueEnabled(), tuning.hostileBorderDefense(),
                intensity, tuning.coreRadius(), tuning.warningRadius(),
                tuning.tensionDecayPerMinute(), tuning.conflictTimeoutMinutes(),
                tuning.hostileThreshold(), tuning.warThreshold(), tuning.truceMinimumMinutes());
    }

    private static void grantDefensePermit(Entity defender, Entity aggressor, long now) {
        if (defender == null || aggressor == null) {
            return;
        }
        // Overwrites any earlier permit for the pair, so ordering the same defender again pushes
        // expiry to now plus 300 ticks.
        DEFENSE_PERMITS.put(
                new DefensePermitKey(defender.m_20148_(), aggressor.m_20148_()),
                now + DEFENSE_PERMIT_TICKS);
    }

    private static boolean hasSpecificDefensePermit(Entity defender, Entity aggressor, long now) {
        if (defender == null || aggressor == null) {
            return false;
        }
        DefensePermitKey key = new DefensePermitKey(defender.m_20148_(), aggressor.m_20148_());
        Long expiresAt = DEFENSE_PERMITS.get(key);
        if (expiresAt == null) {
            return false;
        }
        // A permit holds through its expiry tick: granted at 1000, it expires at 1300, still
        // passes at 1300 and is removed at 1301.
        if (now > expiresAt) {
            DEFENSE_PERMITS.remove(key);
            return false;
        }
        return true;
    }

    private static void pruneDefensePermits(long now) {
        // Uses the same strict comparison as the lookup, so a permit is never pruned on its own
        // expiry tick.
        DEFENSE_PERMITS.entrySet().removeIf(entry -> now > entry.getValue());
    }

    /**
     * Every 40 ticks, checks each mob's current target against the same gates as a change of
     * target. An objective veto clears target and navigation; same-Mind and recovery-protected
     * targets are cleared. A spore or humanoid Mind mob without permission or a permit loses its
     * target unless the pair is in CONFLICT. Targets with no Mind are left alone.
     */
    private static void sanitizeCrossMindTargets(MinecraftServer server, MindConflictTuning tuning, long gameTime) {
        if (server == null || tuning == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                LivingEntity target = mob.m_5448_();
                if (target == null) {
                    continue;
                }
                if (!WarCombatObjectiveRuntime.mayTarget(mob, target)) {
                    mob.m_6710_(null);
                    mob.m_21573_().m_26573_();
                    continue;
                }
                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(mob);
                UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
                if (attackerMind == null || targetMind == null) {
                    continue;
                }
                if (attackerMind.equals(targetMind)) {
                    mob.m_6710_(null);
                    continue;
                }
                if (WarRecoveryProtectionRules.mustDisengage(attackerMind, targetMind,
                        isCoreMindEntity(target, targetMind),
                        isRecoveryProtectedPair(level, attackerMind, targetMind, gameTime),
                        isAutonomousMindUnit(mob))) {
                    mob.m_6710_(null);
                    continue;
                }

                MindRelationState relation = relationState(level, attackerMind, targetMind);
                boolean inside = relation == MindRelationState.HOSTILE
                        && tuning.hostileBorderDefense()
                        && MindTerritoryTracker.isInsideCoreDefense(
                                level, attackerMind, target, tuning.coreRadius());
                boolean permitted = MindConflictRules.canAttack(attackerMind, targetMind, relation, inside)
                        || hasSpecificDefensePermit(mob, target, gameTime);

                // A CONFLICT pair is never cleared by this check, whatever canAttack returns.
                if (!permitted && relation != MindRelationState.CONFLICT
                        && (HiveBrain.isSporeEntity(mob) || mob instanceof HumanoidMindEntity)) {
                    mob.m_6710_(null);
                }
            }
        }
    }

    private static boolean isRecoveryProtectedPair(
            ServerLevel level, UUID firstMind, UUID secondMind, long now) {
        if (level == null || firstMind == null || secondMind == null) return false;
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        // Combines the pair's relation with each Mind's native-recovery flag and protection end
        // tick; the rules judge them at now. Null inputs are never protected.
        return WarRecoveryProtectionRules.isPairProtected(
                relationState(level, firstMind, secondMind),
                data.isNativeRecoveryActive(firstMind), data.getRecoveryProtectionUntil(firstMind),
                data.isNativeRecoveryActive(secondMind), data.getRecoveryProtectionUntil(secondMind),
                now);
    }

    private static boolean isAutonomousMindUnit(Entity entity) {
        // Only mobs that are spores or humanoid Mind entities count as autonomous; players and
        // other non-mob entities do not.
        return entity instanceof Mob && (HiveBrain.isSporeEntity(entity)
                || entity instanceof HumanoidMindEntity);
    }

    /**
     * Used while the system is disabled. It drops cross-Mind targets held by spore and humanoid
     * Mind mobs in every level. Targets without a Mind, or of the mob's own Mind, are kept.
     */
    private static void clearRelationDrivenCombat(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                LivingEntity target = mob.m_5448_();
                if (target == null) {
                    continue;
                }
                UUID mobMind = MindAffiliationManager.getAffiliatedMindId(mob);
                UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
                if (mobMind == null || targetMind == null || mobMind.equals(targetMind)) {
                    continue;
                }
                if (HiveBrain.isSporeEntity(mob) || mob instanceof HumanoidMindEntity) {
                    mob.m_6710_(null);
                }
            }
        }
    }

    private static void emitProtectionDialogue(ServerPlayer player, UUID protectiveMindId,
                                                UUID aggressorMindId, int engaged, HiveWorldData data) {
        // Waits at least 240 ticks per player, protector and aggressor: after a line at tick 5000,
        // the next comes no earlier than 5240. The key is stamped before the message is built.
        long now = player.m_284548_().m_46467_();
        ConflictKey key = new ConflictKey(player.m_20148_(), protectiveMindId, aggressorMindId);
        long last = LAST_DIALOGUE.getOrDefault(key, NEVER_EMITTED);
        if (now - last < DIALOGUE_COOLDOWN_TICKS) {
            return;
        }
        LAST_DIALOGUE.put(key, now);

        String protectorName = data.getMindName(protectiveMindId);
        String aggressorName = data.getMindName(aggressorMindId);
        String playerName = player.m_7755_().getString();

        String[] pool = {
                "她的子体敢碰你？……同根又怎样。离我的人远点。",
                "退到我身后。那是 " + aggressorName + " 的兵——既然她敢越界，我就让菌丝自己撕碎菌丝。",
                "真讽刺，我们本来流着同一种孢子……可她敢伤你，我就敢杀她的兵。",
                "别怕。就算对面也是另一个‘我’，碰你一下，我照样让它们互相吞噬。",
                "本是同根生？呵……她先把爪子伸向你的。那就别怪我不认这个‘同类’。"
        };
        // ThreadLocalRandom picks evenly among the five lines of the pool.
        String line = pool[ThreadLocalRandom.current().nextInt(pool.length)];
        // The chat line is formatted in the protector's reply style. A second, translatable
        // message naming the protector, the number engaged and the aggressor is sent with the
        // action-bar flag.
        Component text = Component.m_237113_("[" + protectorName + " -> " + playerName + "] " + line)
                .m_130944_(MindReplyStyle.formats(player.m_20194_(), protectiveMindId, false));
        player.m_213846_(text);
        player.m_5661_(Component.m_237110_("spore_ai.text.448cc2fe698b",
                protectorName, engaged, aggressorName), true);
    }

    private static void grantConflictAdvancement(ServerLevel level, UUID mindA, UUID mindB) {
        // Grants the advancement to each Mind's favored player; when both Minds favor the same
        // player, it is granted only once.
        if (level == null || mindA == null || mindB == null || mindA.equals(mindB)) {
            return;
        }
        ServerPlayer firstFavored = HivemindAIController.getFavoredPlayer(level, mindA);
        ServerPlayer secondFavored = HivemindAIController.getFavoredPlayer(level, mindB);
        if (firstFavored != null) {
            HivemindAIController.grantAdvancement(firstFavored, "same_root_conflict");
        }
        if (secondFavored != null
                && (firstFavored == null || !secondFavored.m_20148_().equals(firstFavored.m_20148_()))) {
            HivemindAIController.grantAdvancement(secondFavored, "same_root_conflict");
        }
    }

}
