/*
 * Keeps one instance per world: get always resolves the same storage level, so every dimension
 * reads and changes the same maps. Relations feed the war theater. applyWarCampaignEvent and
 * tickWarCampaigns open a campaign, keyed by the same pair key as its relation, only for a
 * CONFLICT pair whose two sides are not archived or permanently dead. endCampaign closes that
 * pair's fronts and drops its offer and raids. applyWarOutcome moves nodes, turns the relation
 * into a truce and then ends the campaign. Rebirth ticket changes are mirrored into HiveWorldData
 * through the level that get stores. Every collection is written to a named list by m_7176_ and
 * rebuilt by load.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The state between minds, saved once per world in the overworld's data storage: archived
 * (permanently dead) minds, players cut off from their dead mind, world rebirth tickets, the
 * relation of every pair of minds and the war theater (campaigns, fronts, detachments, territory
 * nodes, surrender offers, core raids, overview outcomes).
 */
public class MultiMindWorldData extends SavedData {
    /**
     * Name under which the data storage keeps this instance; get passes it to m_164861_ with load
     * and the no-argument constructor.
     */
    private static final String DATA_NAME = "spore_ai_multi_mind";
    /**
     * Cap on overviewOutcomes: recordWarOverviewOutcome drops the oldest entries beyond this
     * count.
     */
    private static final int MAX_OVERVIEW_OUTCOMES = 64;

    /** A new mind the world will grow where a permanently dead one fell. */
    public record WorldRebirthTicket(UUID ticketId, UUID originMindId, long dueTick, String originDimension,
                                     BlockPos origin) {
    }

    /** A raid of a scout on an enemy core, running until it ends with a reason. */
    public record WarCoreRaidTask(UUID taskId, UUID campaignId, UUID mindId, UUID targetMindId, long startedTick) {
    }

    /**
     * Insertion-ordered, so saving and getArchivedMindIds keep archive order; a duplicate add
     * returns false and skips m_77762_.
     */
    private final Set<UUID> archivedMinds = new LinkedHashSet<>();
    private final Set<UUID> disconnectedPlayers = new LinkedHashSet<>();
    /**
     * One-way flag: markWorldHasSeenMind sets it and nothing here clears it.
     */
    private boolean worldHasSeenMind;
    /**
     * Keyed by ticket id, so one origin mind can hold several tickets; insertion order is the
     * scheduling order that getDueWorldRebirthTickets returns.
     */
    private final Map<UUID, WorldRebirthTicket> rebirthTickets = new LinkedHashMap<>();
    /**
     * Keyed by MindConflictRules.pairKey of the two mind ids, so a pair has one record whichever
     * id comes first; an empty key stores nothing.
     */
    private final Map<String, MindRelationRecord> relations = new LinkedHashMap<>();
    /**
     * Same pair key as relations, so there is at most one campaign per pair; lookups by campaign
     * id scan the values.
     */
    private final Map<String, WarCampaignRecord> campaigns = new LinkedHashMap<>();
    private final Map<UUID, WarFrontRecord> fronts = new LinkedHashMap<>();
    private final Map<UUID, WarDetachmentRecord> detachments = new LinkedHashMap<>();
    private final Map<UUID, TerritoryNodeRecord> nodes = new LinkedHashMap<>();
    /**
     * Keyed by campaign id, so each campaign holds at most one offer at a time.
     */
    private final Map<UUID, WarSurrenderOffer> surrenderOffers = new LinkedHashMap<>();
    private final Map<UUID, WarCoreRaidTask> coreRaidTasks = new LinkedHashMap<>();
    /** Per killer Mind: the start tick of its kill-reward window and the nutrients awarded in it. */
    private final Map<UUID, long[]> killRewardWindows = new LinkedHashMap<>();
    /**
     * Oldest first, never longer than MAX_OVERVIEW_OUTCOMES.
     */
    private final List<WarOverviewOutcome> overviewOutcomes = new ArrayList<>();
    // The level this data lives in (not saved), so rebirth tickets can show on the hive's countdown.
    private ServerLevel level;

    /**
     * Resolves the level returned by m_7654_().m_129783_(), or the given level when either call
     * yields null. Because level is not saved, a freshly loaded or created instance has it null
     * until this assignment; the assignment runs again on every call.
     */
    public static MultiMindWorldData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        MultiMindWorldData data = overworld.m_8895_().m_164861_(MultiMindWorldData::load, MultiMindWorldData::new, DATA_NAME);
        data.level = overworld;
        return data;
    }

    // ---------------------------------------------------------------- archive and players

    public boolean isArchived(UUID mindId) {
        // A null id is never archived.
        return mindId != null && archivedMinds.contains(mindId);
    }

    public void archiveMind(UUID mindId) {
        // Only a new id changes the set, so archiving twice marks nothing the second time.
        if (mindId != null && archivedMinds.add(mindId)) m_77762_();
    }

    public Set<UUID> getArchivedMindIds() {
        // Copies before wrapping, so the caller gets a read-only snapshot that later archive
        // changes do not alter.
        return Collections.unmodifiableSet(new LinkedHashSet<>(archivedMinds));
    }

    /** Drops a deleted mind from the archive. */
    public void forgetArchivedMind(UUID mindId) {
        // Removing an id that was not archived, or a null id, leaves the data unmarked.
        if (mindId != null && archivedMinds.remove(mindId)) m_77762_();
    }

    public void markWorldHasSeenMind() {
        // m_77762_ runs only on the first call.
        if (!worldHasSeenMind) {
            worldHasSeenMind = true;
            m_77762_();
        }
    }

    /** A player whose mind died stays without an active mind until binding one by hand. */
    public void markPlayerDisconnected(UUID playerId) {
        // The three player methods treat a null id as absent and call m_77762_ only when the set
        // really changes.
        if (playerId != null && disconnectedPlayers.add(playerId)) m_77762_();
    }

    public boolean isPlayerDisconnected(UUID playerId) {
        return playerId != null && disconnectedPlayers.contains(playerId);
    }

    public void clearPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.remove(playerId)) m_77762_();
    }

    // ---------------------------------------------------------------- world rebirth

    public void scheduleWorldRebirth(UUID originMindId, long dueTick, String dimension, BlockPos origin) {
        // A null dimension becomes "minecraft:overworld" and a null origin becomes (0, 64, 0), so
        // saving never meets a null for either; the origin mind id may stay null.
        WorldRebirthTicket ticket = new WorldRebirthTicket(UUID.randomUUID(), originMindId, dueTick,
                dimension == null ? "minecraft:overworld" : dimension, origin == null ? new BlockPos(0, 64, 0) : origin);
        rebirthTickets.put(ticket.ticketId(), ticket);
        // Puts the due tick on the hive countdown of the origin mind before the ticket is marked
        // for saving.
        showRebirthCountdown(originMindId, dueTick);
        m_77762_();
    }

    /** Tickets due at or before now, oldest first. */
    public List<WorldRebirthTicket> getDueWorldRebirthTickets(long now) {
        // Scans every ticket; a due ticket stays in the map and returns on each call until
        // completeWorldRebirth removes it. Example: tickets due at 500 and 900 with now 700 give
        // only the first.
        List<WorldRebirthTicket> due = new ArrayList<>();
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            if (ticket.dueTick() <= now) due.add(ticket);
        }
        return due;
    }

    public void completeWorldRebirth(UUID ticketId) {
        WorldRebirthTicket ticket = rebirthTickets.remove(ticketId);
        // An unknown or already completed ticket id changes nothing.
        if (ticket == null) return;
        // Passes -1 as the countdown tick for the origin mind once its ticket is gone, the same
        // value clearWorldRebirthTickets passes.
        showRebirthCountdown(ticket.originMindId(), -1L);
        m_77762_();
    }

    public void clearWorldRebirthTickets() {
        // An empty map returns before m_77762_, so clearing twice marks once.
        if (rebirthTickets.isEmpty()) return;
        for (WorldRebirthTicket ticket : rebirthTickets.values()) showRebirthCountdown(ticket.originMindId(), -1L);
        rebirthTickets.clear();
        m_77762_();
    }

    private void showRebirthCountdown(UUID mindId, long tick) {
        // Skipped when no level has been stored by get or the ticket has no origin mind.
        if (level != null && mindId != null) HiveWorldData.get(level).setRebirthTick(mindId, tick);
    }

    // ---------------------------------------------------------------- relations

    public MindRelationRecord getRelation(UUID first, UUID second) {
        String key = MindConflictRules.pairKey(first, second);
        // Never creates a record; an empty pair key or an unknown pair gives null.
        return key.isEmpty() ? null : relations.get(key);
    }

    public MindRelationRecord getOrCreateRelation(UUID first, UUID second) {
        String key = MindConflictRules.pairKey(first, second);
        // An empty pair key yields null instead of a record.
        if (key.isEmpty()) return null;
        MindRelationRecord relation = relations.get(key);
        if (relation == null) {
            // The record keeps the ids in the caller's order while the map key is order-free;
            // m_77762_ runs only when a record is created.
            relation = new MindRelationRecord(first, second);
            relations.put(key, relation);
            m_77762_();
        }
        return relation;
    }

    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        List<MindRelationRecord> list = new ArrayList<>();
        for (MindRelationRecord relation : relations.values()) {
            // Matches the mind on either side of the pair.
            if (relation.firstMindId().equals(mindId) || relation.secondMindId().equals(mindId)) list.add(relation);
        }
        return list;
    }

    public List<MindRelationRecord> getAllRelations() {
        // A copy, so callers may sort or drop entries without touching the map.
        return new ArrayList<>(relations.values());
    }

    public boolean clearRelation(UUID first, UUID second) {
        // Returns whether a record was there, and marks the data only then.
        boolean removed = relations.remove(MindConflictRules.pairKey(first, second)) != null;
        if (removed) m_77762_();
        return removed;
    }

    public void clearAllRelations() {
        // Marks the data even when there was nothing to clear.
        relations.clear();
        m_77762_();
    }

    /** Archived minds take part in no new relation event. */
    public boolean acceptsDynamicRelationEvent(UUID mindId) {
        // A null id is refused as well as an archived one.
        return mindId != null && !isArchived(mindId);
    }

    /** Applies the event to the pair's relation; a refused event leaves no new record behind. */
    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        // Both sides must pass, so one archived mind blocks every event of the pair.
        if (event == null || !acceptsDynamicRelationEvent(event.sourceMindId())
                || !acceptsDynamicRelationEvent(event.targetMindId())) {
            return false;
        }
        String key = MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId());
        if (key.isEmpty()) return false;
        MindRelationRecord relation = relations.get(key);
        boolean created = relation == null;
        // A new record is built but not stored yet.
        if (created) relation = new MindRelationRecord(event.sourceMindId(), event.targetMindId());
        // A refused event returns without storing the new record or marking anything, so a pair
        // whose first event is refused still has no relation.
        if (!relation.applyEvent(event, tuning)) return false;
        if (created) relations.put(key, relation);
        m_77762_();
        return true;
    }

    public void tickRelations(MindConflictTuning tuning, long now, long elapsedTicks) {
        boolean changed = false;
        for (MindRelationRecord relation : relations.values()) {
            // |= does not short-circuit, so every relation ticks even after an earlier one
            // reported a change.
            changed |= relation.tick(tuning, now, elapsedTicks);
        }
        if (changed) m_77762_();
    }

    // ---------------------------------------------------------------- war campaigns

    public List<WarCampaignRecord> getAllWarCampaigns() {
        return new ArrayList<>(campaigns.values());
    }

    public WarCampaignRecord getWarCampaignById(UUID campaignId) {
        if (campaignId == null) return null;
        // Linear scan over all campaigns; a null id returns null first.
        for (WarCampaignRecord campaign : campaigns.values()) {
            if (campaignId.equals(campaign.campaignId())) return campaign;
        }
        return null;
    }

    /**
     * Counts an accepted cross-mind act toward the pair's campaign. Only pairs at war (CONFLICT)
     * have one; a pair protected by a recovering core, or with a dead side, takes no war events.
     */
    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning tuning, HiveWorldData hive) {
        if (event == null || tuning == null) return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        MindRelationRecord relation = getRelation(source, target);
        // Only a stored relation in CONFLICT can carry a war event.
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return false;
        if (!warCapable(source, hive) || !warCapable(target, hive)) return false;
        long now = event.gameTime();
        // Protection uses each side's native recovery flag and protection-until tick, judged at
        // the event's game time.
        if (hive != null && WarRecoveryProtectionRules.isPairProtected(relation.state(),
                hive.isNativeRecoveryActive(source), hive.getRecoveryProtectionUntil(source),
                hive.isNativeRecoveryActive(target), hive.getRecoveryProtectionUntil(target), now)) {
            return false;
        }
        // Keyed by the relation's pair key, so source and target in either order reach the same
        // campaign; only a new campaign takes the event's source and target order.
        WarCampaignRecord campaign = campaigns.computeIfAbsent(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()),
                key -> WarCampaignRecord.start(source, target, now));
        boolean accepted = campaign.recordEvent(event.type(), source, target, tuning, now);
        // Only an accepted UNIT_KILL pays, and it pays the source mind.
        if (accepted && hive != null && event.type() == MindRelationEvent.Type.UNIT_KILL) {
            awardKillNutrients(source, hive, now);
        }
        // Marked even when the campaign refuses the event, since computeIfAbsent may have just
        // created it and awardKillNutrients does not mark on its own.
        m_77762_();
        return accepted;
    }

    /** The killer Mind earns conflictKillNutrients, at most conflictKillNutrientCap per fixed window. */
    private void awardKillNutrients(UUID mindId, HiveWorldData hive, long now) {
        int reward = HiveConfig.CONFLICT_KILL_NUTRIENTS.get();
        int cap = HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get();
        // A reward or cap of zero or less turns kill nutrients off.
        if (reward <= 0 || cap <= 0) return;
        long[] window = killRewardWindows.get(mindId);
        // Opens a fresh window when the mind has none or the old one has run the configured
        // seconds times 20 ticks. Example: 60 seconds is 1200 ticks, so a window opened at tick
        // 1000 is replaced by a kill at tick 2200.
        if (window == null || now - window[0] >= HiveConfig.CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS.get() * 20L) {
            window = new long[]{now, 0L};
            killRewardWindows.put(mindId, window);
        }
        // Clips the reward to what is left under the cap. Example: reward 5 and cap 12 award 5, 5,
        // then 2, and the next kill in that window gets 0 and returns.
        int award = (int) Math.min(reward, cap - window[1]);
        if (award <= 0) return;
        window[1] += award;
        // Adds the award on top of the mind's current infection points in the hive data.
        hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + award);
    }

    /**
     * Opens a campaign for every pair at war, ends those whose pair is no longer at war (or lost a
     * side), and advances the rest; campaigns whose phase changed are added to phaseChanged.
     */
    public void tickWarCampaigns(HiveWorldData hive, WarTuning tuning, long now, long elapsedTicks,
                                 List<UUID> phaseChanged) {
        // First pass: every CONFLICT pair with two war-capable sides gets a campaign if it has
        // none.
        for (MindRelationRecord relation : relations.values()) {
            if (relation.state() != MindRelationState.CONFLICT) continue;
            if (!warCapable(relation.firstMindId(), hive) || !warCapable(relation.secondMindId(), hive)) continue;
            campaigns.computeIfAbsent(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()),
                    key -> WarCampaignRecord.start(relation.firstMindId(), relation.secondMindId(), now));
        }
        // Iterates a copy because endCampaign removes from campaigns during the loop.
        for (WarCampaignRecord campaign : new ArrayList<>(campaigns.values())) {
            MindRelationRecord relation = getRelation(campaign.firstMindId(), campaign.secondMindId());
            // A dead or archived side is left to the outcome judgement (ELIMINATION) while the background pass runs.
            boolean sideGone = !warCapable(campaign.firstMindId(), hive) || !warCapable(campaign.secondMindId(), hive);
            // Ends the campaign when its relation is gone or left CONFLICT, or a side is gone
            // while background simulation is off.
            if (relation == null || relation.state() != MindRelationState.CONFLICT
                    || sideGone && !WarTheaterConfig.snapshot().backgroundSimulationEnabled()) {
                endCampaign(campaign, now);
                continue;
            }
            // A phase change is reported only when tick returns true and the caller gave a list.
            if (campaign.tick(tuning, now, elapsedTicks) && phaseChanged != null) {
                phaseChanged.add(campaign.campaignId());
            }
        }
        // Marked on every tick, whether or not anything changed.
        m_77762_();
    }

    private boolean warCapable(UUID mindId, HiveWorldData hive) {
        // With no hive data, only null ids and the archive can rule a mind out.
        return mindId != null && !isArchived(mindId) && (hive == null || !hive.isPermanentlyDead(mindId));
    }

    /** Removes the campaign with its offers and raids; its fronts close. */
    private void endCampaign(WarCampaignRecord campaign, long now) {
        // Removed by value because the map key is the pair key, not the campaign id.
        campaigns.values().remove(campaign);
        String pairKey = campaign.pairKey();
        for (WarFrontRecord front : new ArrayList<>(fronts.values())) {
            // Fronts of the pair are closed in place through withActive(false, now), not removed,
            // and closed ones are left as they are.
            if (pairKey.equals(front.campaignPairKey()) && front.active()) {
                fronts.put(front.frontId(), front.withActive(false, now));
            }
        }
        surrenderOffers.remove(campaign.campaignId());
        // Only raids of this campaign go; raids of the same minds in another campaign stay.
        coreRaidTasks.values().removeIf(task -> campaign.campaignId().equals(task.campaignId()));
        m_77762_();
    }

    /** Takes a surrender offer unless the campaign is gone or an earlier offer is still open. */
    public boolean offerSurrender(WarSurrenderOffer offer, long now) {
        // No offer is taken for a missing campaign.
        if (offer == null || getWarCampaignById(offer.campaignId()) == null) return false;
        WarSurrenderOffer open = surrenderOffers.get(offer.campaignId());
        // An open offer blocks a new one, while an expired one is replaced by the put below.
        if (open != null && !open.isExpired(now)) return false;
        surrenderOffers.put(offer.campaignId(), offer);
        // Each accepted offer also enters the overview as SURRENDER_OFFERED for the losing mind.
        recordWarOverviewOutcome(new WarOverviewOutcome(offer.campaignId(), offer.loserMindId(),
                WarOverviewOutcome.Kind.SURRENDER_OFFERED, now));
        m_77762_();
        return true;
    }

    /** The campaign's pending offer (possibly expired), or null. */
    public WarSurrenderOffer getSurrenderOffer(UUID campaignId) {
        return campaignId == null ? null : surrenderOffers.get(campaignId);
    }

    /**
     * Commits a decided outcome: the loser's nodes change hands as the transfer rules say, the war
     * ends in a truce recorded with the outcome as its reason, and the campaign is closed.
     */
    public void applyWarOutcome(WarOutcomeService.Transaction transaction,
                                Map<UUID, WarNodeTransferRules.AnchorFacts> anchors, long now) {
        if (transaction == null) return;
        // The campaign id is derived from the two minds, not read from the transaction.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(transaction.firstMindId(), transaction.secondMindId());
        // The transfer rules get a copy of all nodes, and each node they return overwrites the
        // stored one with the same id.
        for (TerritoryNodeRecord node : WarNodeTransferRules.applyTransfers(
                new ArrayList<>(nodes.values()), transaction, anchors, now)) {
            nodes.put(node.nodeId(), node);
            // Each returned node that is active, in a transaction with a winner, adds a
            // NODE_CAPTURED entry for the winner and a NODE_LOST entry for the loser.
            if (node.active() && transaction.winnerMindId() != null) {
                recordWarOverviewOutcome(new WarOverviewOutcome(campaignId, transaction.winnerMindId(),
                        WarOverviewOutcome.Kind.NODE_CAPTURED, now));
                recordWarOverviewOutcome(new WarOverviewOutcome(campaignId, transaction.loserMindId(),
                        WarOverviewOutcome.Kind.NODE_LOST, now));
            }
        }
        MindRelationRecord relation = getRelation(transaction.firstMindId(), transaction.secondMindId());
        if (relation != null) {
            long truceTicks;
            // When the conflict tuning cannot be read and throws, the truce falls back to 6000
            // ticks, which is 5 minutes at 20 ticks per second.
            try {
                truceTicks = MindConflictTuning.fromConfig().truceMinimumTicks();
            } catch (RuntimeException notLoaded) {
                truceTicks = 6000L;
            }
            // The relation leaves CONFLICT before the campaign ends, so the next tickWarCampaigns
            // does not reopen it.
            relation.setState(MindRelationState.TRUCE);
            relation.setLastStateChangeTick(now);
            relation.setWarQualifiedUntil(0L);
            relation.setTruceUntil(now + truceTicks);
            // Tension halves on settlement, for example 80 becomes 40.
            relation.setTension(relation.tension() * 0.5);
            relation.addMajorEvent(new MajorRelationEvent(transaction.relationReason(),
                    transaction.winnerMindId(), transaction.loserMindId(), null, now));
        }
        WarCampaignRecord campaign = getWarCampaignById(campaignId);
        // The campaign may already be gone; when present, endCampaign also closes its fronts and
        // drops its offer and raids.
        if (campaign != null) endCampaign(campaign, now);
        m_77762_();
    }

    /** Drops everything of the war theater that involves this mind (its reset or removal). */
    public void removeWarTheaterStateFor(UUID mindId) {
        if (mindId == null) return;
        // Iterates a copy so campaigns can be removed while scanning; each removed campaign loses
        // its offer too.
        for (WarCampaignRecord campaign : new ArrayList<>(campaigns.values())) {
            if (campaign.involves(mindId)) {
                campaigns.values().remove(campaign);
                surrenderOffers.remove(campaign.campaignId());
            }
        }
        // Unlike endCampaign, fronts here are removed rather than closed.
        fronts.values().removeIf(front -> front.involves(mindId));
        detachments.values().removeIf(detachment -> mindId.equals(detachment.mindId()));
        // Only nodes the mind owns are dropped.
        nodes.values().removeIf(node -> mindId.equals(node.ownerMindId()));
        // Raids go whether the mind is the raider or the target.
        coreRaidTasks.values().removeIf(task -> mindId.equals(task.mindId()) || mindId.equals(task.targetMindId()));
        overviewOutcomes.removeIf(outcome -> mindId.equals(outcome.mindId()));
        m_77762_();
    }

    // ---------------------------------------------------------------- fronts, detachments, nodes

    public List<WarFrontRecord> getWarFronts() {
        return new ArrayList<>(fronts.values());
    }

    public void putWarFront(WarFrontRecord front) {
        // Null or id-less records are ignored; a record with a known id replaces the old one.
        if (front == null || front.frontId() == null) return;
        fronts.put(front.frontId(), front);
        m_77762_();
    }

    public void removeWarFront(UUID frontId) {
        if (frontId != null && fronts.remove(frontId) != null) m_77762_();
    }

    public List<WarDetachmentRecord> getWarDetachments() {
        return new ArrayList<>(detachments.values());
    }

    public void putWarDetachment(WarDetachmentRecord detachment) {
        // Same rule as fronts: ignored without an id, replaced by id.
        if (detachment == null || detachment.detachmentId() == null) return;
        detachments.put(detachment.detachmentId(), detachment);
        m_77762_();
    }

    public void removeWarDetachment(UUID detachmentId) {
        if (detachmentId != null && detachments.remove(detachmentId) != null) m_77762_();
    }

    public List<TerritoryNodeRecord> getTerritoryNodes() {
        return new ArrayList<>(nodes.values());
    }

    public void putTerritoryNode(TerritoryNodeRecord node) {
        // Same rule again: ignored without an id, replaced by id.
        if (node == null || node.nodeId() == null) return;
        nodes.put(node.nodeId(), node);
        m_77762_();
    }

    public void removeTerritoryNode(UUID nodeId) {
        if (nodeId != null && nodes.remove(nodeId) != null) m_77762_();
    }

    // ---------------------------------------------------------------- core raids and overview

    public void putWarCoreRaidTask(WarCoreRaidTask task) {
        if (task == null || task.taskId() == null) return;
        coreRaidTasks.put(task.taskId(), task);
        m_77762_();
    }

    public WarCoreRaidTask getWarCoreRaidTask(UUID taskId) {
        return taskId == null ? null : coreRaidTasks.get(taskId);
    }

    /** Ends the raid; returns the task that ran, or null when none was running. */
    public WarCoreRaidTask cancelWarCoreRaidTask(UUID taskId, WarCoreRaidEndReason reason) {
        // A null or unknown id returns null and leaves the data unmarked.
        WarCoreRaidTask task = taskId == null ? null : coreRaidTasks.remove(taskId);
        if (task != null) m_77762_();
        return task;
    }

    public List<WarOverviewOutcome> getWarOverviewOutcomes() {
        // An unmodifiable copy, so callers see a snapshot of the current outcomes.
        return List.copyOf(overviewOutcomes);
    }

    public void recordWarOverviewOutcome(WarOverviewOutcome outcome) {
        if (outcome == null) return;
        overviewOutcomes.add(outcome);
        while (overviewOutcomes.size() > MAX_OVERVIEW_OUTCOMES) overviewOutcomes.remove(0);
        m_77762_();
    }

    // ---------------------------------------------------------------- NBT

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Id sets are saved as lists of compounds, each holding one Id.
        tag.m_128365_("Archived", writeIds(archivedMinds));
        tag.m_128365_("DisconnectedPlayers", writeIds(disconnectedPlayers));
        tag.m_128379_("WorldHasSeenMind", worldHasSeenMind);
        ListTag tickets = new ListTag();
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", ticket.ticketId());
            // A null origin mind is left out; load reads it back through WarCampaignRecord.id.
            if (ticket.originMindId() != null) entry.m_128362_("OriginMind", ticket.originMindId());
            entry.m_128356_("Due", ticket.dueTick());
            entry.m_128359_("Dimension", ticket.originDimension());
            // The origin is stored as the single long from m_121878_ and rebuilt by
            // BlockPos.m_122022_ in load.
            entry.m_128356_("Origin", ticket.origin().m_121878_());
            tickets.add(entry);
        }
        tag.m_128365_("RebirthTickets", tickets);
        ListTag relationList = new ListTag();
        for (MindRelationRecord relation : relations.values()) relationList.add(relation.save());
        tag.m_128365_("Relations", relationList);
        ListTag campaignList = new ListTag();
        for (WarCampaignRecord campaign : campaigns.values()) campaignList.add(campaign.save());
        tag.m_128365_("WarCampaigns", campaignList);
        ListTag frontList = new ListTag();
        for (WarFrontRecord front : fronts.values()) frontList.add(front.save());
        tag.m_128365_("WarFronts", frontList);
        ListTag detachmentList = new ListTag();
        for (WarDetachmentRecord detachment : detachments.values()) detachmentList.add(detachment.save());
        tag.m_128365_("WarDetachments", detachmentList);
        ListTag nodeList = new ListTag();
        for (TerritoryNodeRecord node : nodes.values()) nodeList.add(node.save());
        tag.m_128365_("TerritoryNodes", nodeList);
        ListTag offerList = new ListTag();
        for (WarSurrenderOffer offer : surrenderOffers.values()) offerList.add(offer.save());
        tag.m_128365_("SurrenderOffers", offerList);
        ListTag raidList = new ListTag();
        for (WarCoreRaidTask task : coreRaidTasks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", task.taskId());
            WarCampaignRecord.putId(entry, "Campaign", task.campaignId());
            WarCampaignRecord.putId(entry, "Mind", task.mindId());
            WarCampaignRecord.putId(entry, "Target", task.targetMindId());
            entry.m_128356_("Started", task.startedTick());
            raidList.add(entry);
        }
        tag.m_128365_("CoreRaidTasks", raidList);
        ListTag rewardList = new ListTag();
        // Windows are saved, so the per-window cap still holds after a reload.
        killRewardWindows.forEach((mind, window) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Mind", mind);
            entry.m_128356_("Start", window[0]);
            entry.m_128356_("Awarded", window[1]);
            rewardList.add(entry);
        });
        tag.m_128365_("KillRewardWindows", rewardList);
        ListTag outcomeList = new ListTag();
        for (WarOverviewOutcome outcome : overviewOutcomes) outcomeList.add(outcome.save());
        tag.m_128365_("OverviewOutcomes", outcomeList);
        return tag;
    }

    public static MultiMindWorldData load(CompoundTag tag) {
        MultiMindWorldData data = new MultiMindWorldData();
        // Lists are read with element type 10, the compound tag type, matching the CompoundTag
        // entries that m_7176_ writes.
        readIds(tag.m_128437_("Archived", 10), data.archivedMinds);
        readIds(tag.m_128437_("DisconnectedPlayers", 10), data.disconnectedPlayers);
        data.worldHasSeenMind = tag.m_128471_("WorldHasSeenMind");
        ListTag tickets = tag.m_128437_("RebirthTickets", 10);
        for (int i = 0; i < tickets.size(); i++) {
            CompoundTag entry = tickets.m_128728_(i);
            // Ticket entries without an Id are skipped.
            if (!entry.m_128403_("Id")) continue;
            WorldRebirthTicket ticket = new WorldRebirthTicket(entry.m_128342_("Id"),
                    WarCampaignRecord.id(entry, "OriginMind"), entry.m_128454_("Due"),
                    entry.m_128461_("Dimension"), BlockPos.m_122022_(entry.m_128454_("Origin")));
            data.rebirthTickets.put(ticket.ticketId(), ticket);
        }
        ListTag relationList = tag.m_128437_("Relations", 10);
        for (int i = 0; i < relationList.size(); i++) {
            MindRelationRecord relation = MindRelationRecord.load(relationList.m_128728_(i));
            if (relation != null) {
                // The map key is recomputed from the loaded ids rather than saved.
                data.relations.put(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()), relation);
            }
        }
        ListTag campaignList = tag.m_128437_("WarCampaigns", 10);
        for (int i = 0; i < campaignList.size(); i++) {
            WarCampaignRecord campaign = WarCampaignRecord.load(campaignList.m_128728_(i));
            // Campaigns are keyed by their own pairKey, so a loaded one lines up with its relation
            // again.
            if (campaign != null) data.campaigns.put(campaign.pairKey(), campaign);
        }
        ListTag frontList = tag.m_128437_("WarFronts", 10);
        for (int i = 0; i < frontList.size(); i++) {
            WarFrontRecord front = WarFrontRecord.load(frontList.m_128728_(i));
            if (front != null) data.fronts.put(front.frontId(), front);
        }
        ListTag detachmentList = tag.m_128437_("WarDetachments", 10);
        for (int i = 0; i < detachmentList.size(); i++) {
            WarDetachmentRecord detachment = WarDetachmentRecord.load(detachmentList.m_128728_(i));
            if (detachment != null) data.detachments.put(detachment.detachmentId(), detachment);
        }
        ListTag nodeList = tag.m_128437_("TerritoryNodes", 10);
        for (int i = 0; i < nodeList.size(); i++) {
            TerritoryNodeRecord node = TerritoryNodeRecord.load(nodeList.m_128728_(i));
            if (node != null) data.nodes.put(node.nodeId(), node);
        }
        ListTag offerList = tag.m_128437_("SurrenderOffers", 10);
        for (int i = 0; i < offerList.size(); i++) {
            WarSurrenderOffer offer = WarSurrenderOffer.load(offerList.m_128728_(i));
            // Offers are keyed by campaign id, as offerSurrender stores them.
            if (offer != null) data.surrenderOffers.put(offer.campaignId(), offer);
        }
        ListTag raidList = tag.m_128437_("CoreRaidTasks", 10);
        for (int i = 0; i < raidList.size(); i++) {
            CompoundTag entry = raidList.m_128728_(i);
            // Raid entries without an Id are skipped.
            if (!entry.m_128403_("Id")) continue;
            WarCoreRaidTask task = new WarCoreRaidTask(entry.m_128342_("Id"), WarCampaignRecord.id(entry, "Campaign"),
                    WarCampaignRecord.id(entry, "Mind"), WarCampaignRecord.id(entry, "Target"),
                    entry.m_128454_("Started"));
            data.coreRaidTasks.put(task.taskId(), task);
        }
        ListTag rewardList = tag.m_128437_("KillRewardWindows", 10);
        for (int i = 0; i < rewardList.size(); i++) {
            CompoundTag entry = rewardList.m_128728_(i);
            // Entries without a Mind id are skipped; Start and Awarded come back as the two slots
            // of the window.
            if (entry.m_128403_("Mind")) {
                data.killRewardWindows.put(entry.m_128342_("Mind"),
                        new long[]{entry.m_128454_("Start"), entry.m_128454_("Awarded")});
            }
        }
        ListTag outcomeList = tag.m_128437_("OverviewOutcomes", 10);
        for (int i = 0; i < outcomeList.size(); i++) {
            WarOverviewOutcome outcome = WarOverviewOutcome.load(outcomeList.m_128728_(i));
            // Appended in saved order; no trim runs here because recordWarOverviewOutcome already
            // held the saved list to the cap.
            if (outcome != null) data.overviewOutcomes.add(outcome);
        }
        return data;
    }

    private static ListTag writeIds(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            list.add(entry);
        }
        return list;
    }

    private static void readIds(ListTag list, Set<UUID> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without an Id are skipped, and the set drops duplicates.
            if (entry.m_128403_("Id")) into.add(entry.m_128342_("Id"));
        }
    }
}
