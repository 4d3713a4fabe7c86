/*
 * Moves war detachments between an abstract record and live mobs across three server ticks.
 * tickMaterialization waits out each abstract detachment's march to a loaded front, spawns mobs up
 * to the per-side cap, tags each with the detachment id in its persistent data, and splits off any
 * surplus. tickOrders steers those mobs, and tickLoaded rewrites or removes records to match what
 * is alive, then discards tagged mobs that no materialized record claims. Each pass rebuilds its
 * view of the field with liveUnits, a scan for that tag, so the tag is the only link from a mob
 * back to its record. PENDING_ARRIVALS is the only state kept between calls.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Brings detachments onto the field and keeps their records in step with their units. An
 * abstract detachment marches from its staging node (two blocks a second) and materializes near
 * its front once the front is loaded; live units carry the detachment id and follow their
 * objective; their losses lower its strength. Units whose detachment is gone or no longer
 * materialized (they were unloaded and the detachment fought on in the background) burrow.
 */
public final class WarDetachmentRuntime {
    /**
     * spawn writes the detachment UUID under this key and liveUnits groups mobs by it. Changing
     * the key orphans units already in the world, and tickLoaded would then discard them.
     */
    static final String DETACHMENT_KEY = "spore_ai_war_detachment";
    /**
     * At 20 ticks a second, a 100-block march takes 100 / 0.1 = 1000 ticks.
     */
    private static final double MARCH_BLOCKS_PER_TICK = 0.1D;
    /** Units appear this far back from the front, on the staging side. */
    private static final double ARRIVAL_OFFSET = 12.0D;
    /** Detachment id -> tick it reaches its front; not saved, so a restart lets marches arrive at once. */
    private static final Map<UUID, Long> PENDING_ARRIVALS = new HashMap<>();

    private WarDetachmentRuntime() {}

    /**
     * Forgets every arrival time, so each detachment's march timer starts again on its next loaded
     * check.
     */
    public static void clearPendingArrivals() {
        PENDING_ARRIVALS.clear();
    }

    /**
     * Ids of detachments with at least one living tagged mob in a loaded level. A detachment whose
     * units are all dead or unloaded is absent.
     */
    public static Set<UUID> loadedDetachmentIds(MinecraftServer server) {
        return liveUnits(server).keySet();
    }

    /** Active fronts whose position is in a loaded chunk. */
    public static Set<UUID> loadedFrontIds(MinecraftServer server, MultiMindWorldData state) {
        Set<UUID> loaded = new HashSet<>();
        // Returns an empty set, not null, so callers can use contains freely.
        if (server == null || state == null) return loaded;
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front == null || !front.active()) continue;
            ServerLevel level = WarTerritoryService.levelOf(server, front.dimension());
            // A front whose dimension levelOf cannot resolve counts as not loaded.
            if (level != null && level.m_46805_(BlockPos.m_122022_(front.packedPosition()))) loaded.add(front.frontId());
        }
        return loaded;
    }

    public static void tickMaterialization(MinecraftServer server, MultiMindWorldData state,
                                           WarTheaterConfig.Tuning theater, long now) {
        if (server == null || state == null || theater == null || !theater.strategicTheaterEnabled()) return;
        // Only active fronts are indexed, so a detachment whose front has closed is never spawned.
        Map<UUID, WarFrontRecord> fronts = new HashMap<>();
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front != null && front.active()) fronts.put(front.frontId(), front);
        }
        Set<UUID> loadedFronts = loadedFrontIds(server, state);
        Map<UUID, List<Mob>> live = liveUnits(server);
        List<WarDetachmentRecord> all = state.getWarDetachments();
        Set<UUID> known = new HashSet<>();
        for (WarDetachmentRecord detachment : all) known.add(detachment.detachmentId());
        // Drops the timers of detachments whose records are gone, so the map never outgrows the
        // record list.
        PENDING_ARRIVALS.keySet().retainAll(known);
        for (WarDetachmentRecord detachment : all) {
            if (detachment.status() != WarDetachmentRecord.Status.ABSTRACT || detachment.strength() <= 0) continue;
            WarFrontRecord front = fronts.get(detachment.frontId());
            // The march clock does not start until the front is loaded. A detachment aimed at an
            // unloaded front waits without a timer.
            if (front == null || !loadedFronts.contains(front.frontId())) continue;
            BlockPos from = BlockPos.m_122022_(detachment.packedPosition());
            BlockPos to = BlockPos.m_122022_(front.packedPosition());
            double distance = Vec3.m_82539_(from).m_82554_(Vec3.m_82539_(to));
            // The arrival tick is fixed at the first loaded check and kept even if the front
            // unloads later. A staging node 200 blocks away, first checked at tick 5000, arrives
            // at 5000 + 2000 = 7000.
            long arrival = PENDING_ARRIVALS.computeIfAbsent(detachment.detachmentId(),
                    id -> now + (long) (distance / MARCH_BLOCKS_PER_TICK));
            if (now < arrival) continue;
            // Counts this Mind's live units on this front across all its detachments, so several
            // detachments of one side share the cap.
            int onField = 0;
            for (WarDetachmentRecord other : all) {
                if (front.frontId().equals(other.frontId()) && detachment.mindId().equals(other.mindId())) {
                    onField += live.getOrDefault(other.detachmentId(), List.of()).size();
                }
            }
            // With a cap of 12, 5 units already on the field and strength 10, count is 7. A full
            // cap gives zero or less, so this tick is skipped and the timer is kept.
            int count = Math.min(detachment.strength(), theater.maxLoadedUnitsPerSidePerFront() - onField);
            if (count <= 0) continue;
            ServerLevel level = WarTerritoryService.levelOf(server, front.dimension());
            List<UUID> spawned = spawn(level, detachment, from, to, count);
            // If nothing could be spawned the timer stays, so the already-elapsed arrival is
            // retried on the next tick.
            if (spawned.isEmpty()) continue;
            PENDING_ARRIVALS.remove(detachment.detachmentId());
            // Strength becomes the number actually spawned, not count, because spawn can skip
            // unloaded cells or refused mobs.
            WarDetachmentRecord materialized = detachment.materialized(spawned, now).withStrength(spawned.size(), now);
            state.putWarDetachment(materialized);
            // Measured against spawned.size(), so units that failed to spawn also join the new
            // staged detachment. With strength 10 and 7 spawned, 3 are raised at the staging
            // position.
            int rest = detachment.strength() - spawned.size();
            if (rest > 0) {
                // Units over the loaded cap wait at the staging node as a detachment of their own.
                state.putWarDetachment(WarDetachmentRecord.raise(detachment.campaignId(), detachment.frontId(),
                        detachment.mindId(), detachment.unitId(), rest, detachment.dimension(),
                        detachment.packedPosition(), now));
            }
        }
    }

    /**
     * Creates up to count mobs on a 3 by 3 grid with cells 2 blocks apart, centred ARRIVAL_OFFSET
     * blocks from the front toward the staging node. Returns the UUIDs of the mobs the level
     * accepted, or an empty list when the level or type is missing.
     */
    private static List<UUID> spawn(ServerLevel level, WarDetachmentRecord detachment, BlockPos from, BlockPos to,
                                    int count) {
        List<UUID> spawned = new ArrayList<>();
        ResourceLocation id = ResourceLocation.m_135820_(detachment.unitId());
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_7745_(id);
        if (level == null || type == null) return spawned;
        Vec3 front = Vec3.m_82539_(to);
        Vec3 back = Vec3.m_82539_(from).m_82546_(front);
        // A staging node on the front itself gives a zero vector that cannot be normalized, so the
        // grid is placed on the +x side instead.
        back = back.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : back.m_82541_();
        for (int i = 0; i < count; i++) {
            // i % 3 picks the column and i / 3 % 3 the row. For i = 5 the x offset is +2 and the z
            // offset is 0. From i = 9 on, positions repeat.
            double x = front.f_82479_ + back.f_82479_ * ARRIVAL_OFFSET + (i % 3 - 1) * 2.0D;
            double z = front.f_82481_ + back.f_82481_ * ARRIVAL_OFFSET + (i / 3 % 3 - 1) * 2.0D;
            BlockPos column = BlockPos.m_274561_(x, front.f_82480_, z);
            // A cell in an unloaded chunk is skipped without trying another, so fewer than count
            // units may appear.
            if (!level.m_46805_(column)) continue;
            Entity raw = type.m_20615_(level);
            // The type is the same on every pass, so a non-Mob result ends spawning and the stray
            // entity is discarded.
            if (!(raw instanceof Mob mob)) {
                if (raw != null) raw.m_146870_();
                return spawned;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
            mob.m_7678_(x, y, z, 0.0F, 0.0F);
            // Affiliation and tag are set before the mob is added, so it carries them from its
            // first moment in the level.
            MindAffiliationManager.markDeployed(mob, detachment.mindId());
            mob.getPersistentData().m_128362_(DETACHMENT_KEY, detachment.detachmentId());
            if (!level.m_7967_(mob)) {
                mob.m_146870_();
                continue;
            }
            // The objective is the front position with no target entity. tickOrders reads it back
            // through WarCombatObjectiveRuntime.context.
            WarCombatObjectiveRuntime.apply(mob, new WarCombatObjectiveRuntime.Objective(null, front));
            spawned.add(mob.m_20148_());
        }
        return spawned;
    }

    /**
     * Idle units walk back to their front; units of a side whose plan is now DEFEND leave the
     * fronts it attacks and go home. Returning units are walked on as well.
     */
    public static void tickOrders(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        WarRepatriationRuntime.tick(server, now);
        WarCoreRaidScoutLifecycle.tick(server, state, now);
        Map<UUID, WarDetachmentRecord> detachments = detachmentsById(state);
        Map<UUID, WarFrontRecord> fronts = new HashMap<>();
        // Inactive fronts are kept here so their units can be recognised and withdrawn below.
        for (WarFrontRecord front : state.getWarFronts()) fronts.put(front.frontId(), front);
        for (Map.Entry<UUID, List<Mob>> entry : liveUnits(server).entrySet()) {
            WarDetachmentRecord detachment = detachments.get(entry.getKey());
            // Tagged units with no record are left to tickLoaded, which discards them.
            if (detachment == null) continue;
            WarFrontRecord front = fronts.get(detachment.frontId());
            WarStrategyService.Plan plan = WarStrategyService.planFor(detachment.campaignId(), detachment.mindId());
            // Withdraw when the front is gone or closed, or when this Mind attacks this front
            // while its plan is DEFEND. A defending Mind keeps its units. The null check comes
            // first, so attackerMindId is never read on null.
            boolean withdraw = front == null || !front.active() || (plan != null
                    && plan.kind() == WarStrategyService.PlanKind.DEFEND && detachment.mindId().equals(front.attackerMindId()));
            for (Mob mob : entry.getValue()) {
                // Units already returning are not turned back toward the front.
                if (WarRepatriationRuntime.isReturning(mob)) continue;
                if (withdraw && mob.m_9236_() instanceof ServerLevel level) {
                    WarRepatriationRuntime.sendHome(level, mob, now);
                } else if (mob.m_5448_() == null || !mob.m_5448_().m_6084_()) {
                    Vec3 objective = WarCombatObjectiveRuntime.context(mob);
                    // A unit within 8 blocks of its objective, or with no objective, keeps its
                    // current movement.
                    if (objective != null && mob.m_20182_().m_82554_(objective) > 8.0D) {
                        mob.m_21573_().m_26519_(objective.f_82479_, objective.f_82480_, objective.f_82481_, 1.0D);
                    }
                }
            }
        }
    }

    /**
     * Brings records in line with the field: detachments of ended campaigns and destroyed ones
     * are dropped, a materialized detachment takes the count of its live units (none left while
     * its front is loaded means it was wiped out; with the front unloaded it fights on in the
     * background), and units of no materialized detachment burrow.
     */
    public static void tickLoaded(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        // Live units are gathered once, before any record changes.
        Map<UUID, List<Mob>> live = liveUnits(server);
        Set<UUID> loadedFronts = loadedFrontIds(server, state);
        Map<UUID, WarDetachmentRecord> detachments = detachmentsById(state);
        for (WarDetachmentRecord detachment : detachments.values()) {
            List<Mob> units = live.getOrDefault(detachment.detachmentId(), List.of());
            // Units of a vanished campaign are sent home before the record is dropped. The second
            // pass then spares any that WarRepatriationRuntime reports as returning.
            if (state.getWarCampaignById(detachment.campaignId()) == null) {
                for (Mob mob : units) {
                    if (mob.m_9236_() instanceof ServerLevel level) WarRepatriationRuntime.sendHome(level, mob, now);
                }
                state.removeWarDetachment(detachment.detachmentId());
            } else if (detachment.status() == WarDetachmentRecord.Status.DESTROYED || detachment.strength() <= 0) {
                state.removeWarDetachment(detachment.detachmentId());
            } else if (detachment.status() == WarDetachmentRecord.Status.MATERIALIZED) {
                if (units.isEmpty()) {
                    // No live units while the front is loaded means they died. With the front
                    // unloaded they are only out of reach, so the record goes back to abstract
                    // with its strength intact.
                    if (loadedFronts.contains(detachment.frontId())) state.removeWarDetachment(detachment.detachmentId());
                    else state.putWarDetachment(detachment.abstracted(detachment.strength(),
                            detachment.packedPosition(), now));
                } else if (units.size() != detachment.strength()) {
                    List<UUID> ids = units.stream().map(Mob::m_20148_).toList();
                    state.putWarDetachment(detachment.materialized(ids, now).withStrength(units.size(), now));
                }
            }
        }
        // Records are re-read because the first pass removed or abstracted some of them.
        Map<UUID, WarDetachmentRecord> current = detachmentsById(state);
        for (Map.Entry<UUID, List<Mob>> entry : live.entrySet()) {
            WarDetachmentRecord detachment = current.get(entry.getKey());
            if (detachment != null && detachment.status() == WarDetachmentRecord.Status.MATERIALIZED) continue;
            for (Mob mob : entry.getValue()) {
                // Returning units are left to WarRepatriationRuntime. Every other unclaimed unit
                // is discarded.
                if (!WarRepatriationRuntime.isReturning(mob)) mob.m_146870_();
            }
        }
    }

    private static Map<UUID, WarDetachmentRecord> detachmentsById(MultiMindWorldData state) {
        Map<UUID, WarDetachmentRecord> byId = new HashMap<>();
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            // Null entries are skipped. When two records share an id, the later one is kept.
            if (detachment != null) byId.put(detachment.detachmentId(), detachment);
        }
        return byId;
    }

    /** Live loaded units per detachment id. */
    private static Map<UUID, List<Mob>> liveUnits(MinecraftServer server) {
        Map<UUID, List<Mob>> units = new HashMap<>();
        if (server == null) return units;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Dead mobs are excluded, so a unit killed this tick already counts as a loss.
                if (entity instanceof Mob mob && mob.m_6084_() && mob.getPersistentData().m_128403_(DETACHMENT_KEY)) {
                    units.computeIfAbsent(mob.getPersistentData().m_128342_(DETACHMENT_KEY), id -> new ArrayList<>()).add(mob);
                }
            }
        }
        return units;
    }
}
