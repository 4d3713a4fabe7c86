/*
 * Launches and watches over raid scouts that a Mind sends against an enemy core. launch spawns one
 * scout at a staging position, tags it with a fresh task id and a start tick, gives it a combat
 * objective on the core, and stores a matching task in MultiMindWorldData. tick then rescans every
 * live scout carrying a task id across all levels, ends raids through cancelWarCoreRaidTask and
 * hands the scout to retire. The task record in the world data and the tag on the scout together
 * form the shared state, and a scout whose record is missing is retired with no reason recorded.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Raid scouts: a scout carries its task id ("spore_ai_core_raid_task") and hunts the enemy core.
 * The raid ends COMPLETED when the core falls (the scout walks home), and otherwise when its task
 * is gone, the scout is lost, the core cannot be found, or the raid times out (the scout burrows).
 */
public final class WarCoreRaidScoutLifecycle {
    /**
     * Public so other code can recognise raid scouts; scouts() selects mobs by the presence of
     * this key alone.
     */
    public static final String TASK_KEY = "spore_ai_core_raid_task";
    /**
     * Tick of the launch, which tick compares against the configured timeout.
     */
    private static final String STARTED_KEY = "spore_ai_core_raid_started";

    private WarCoreRaidScoutLifecycle() {}

    /** Sends one scout from the staging position at the enemy core, within the per-Mind raid limit. */
    static void launch(ServerLevel level, MultiMindWorldData state, WarCampaignRecord campaign, UUID mindId,
                       BlockPos staging, long now) {
        // Only a living core in this same level that isCore accepts is raided; a Mind girl, a hive
        // tumour or a body in another dimension ends the launch.
        if (!WarCoreRaidConfig.ENABLE_CORE_RAIDS.get()) return;
        UUID enemy = campaign.opponentOf(mindId);
        Entity core = MindIdentityManager.findMindEntity(level.m_7654_(), enemy);
        if (!(core instanceof LivingEntity target) || target.m_9236_() != level || !WarCombatObjectiveRuntime.isCore(target)) {
            return;
        }
        // Counts this Mind's raids by scanning live scouts and matching their tasks' mindId, so a
        // scout whose task record is gone does not count. With maxActiveRaidsPerMind at 0 no raid
        // launches, since 0 >= 0.
        int active = 0;
        for (Mob scout : scouts(level.m_7654_())) {
            MultiMindWorldData.WarCoreRaidTask task = state.getWarCoreRaidTask(scout.getPersistentData().m_128342_(TASK_KEY));
            if (task != null && mindId.equals(task.mindId())) active++;
        }
        if (active >= WarCoreRaidConfig.MAX_ACTIVE_RAIDS_PER_MIND.get()) return;
        ResourceLocation id = ResourceLocation.m_135820_(WarCoreRaidConfig.SCOUT_UNIT.get());
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_7745_(id);
        // A null id, an unknown type or an unloaded staging chunk leaves raw null and ends the
        // launch; a created entity that is not a Mob is discarded first.
        Entity raw = type == null || !level.m_46805_(staging) ? null : type.m_20615_(level);
        if (!(raw instanceof Mob scout)) {
            if (raw != null) raw.m_146870_();
            return;
        }
        // The scout is centred on the staging column at the heightmap's surface height, ignoring
        // leaves, not at the staging block's own y.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, staging.m_123341_(), staging.m_123343_());
        scout.m_7678_(staging.m_123341_() + 0.5D, y, staging.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Affiliation, task id and start tick are written before the scout joins the level, so any
        // later scan finds all three together.
        MindAffiliationManager.markDeployed(scout, mindId);
        UUID taskId = UUID.randomUUID();
        scout.getPersistentData().m_128362_(TASK_KEY, taskId);
        scout.getPersistentData().m_128356_(STARTED_KEY, now);
        // If the level does not take the scout it is discarded and no task record is stored.
        if (!level.m_7967_(scout)) {
            scout.m_146870_();
            return;
        }
        // The core is both target and context, so mayTarget also allows rival units within the
        // leash radius of the core's position at launch.
        WarCombatObjectiveRuntime.apply(scout, new WarCombatObjectiveRuntime.Objective(target, target.m_20182_()));
        // Stored only after a successful spawn, under the same id written onto the scout.
        state.putWarCoreRaidTask(new MultiMindWorldData.WarCoreRaidTask(taskId, campaign.campaignId(), mindId, enemy, now));
    }

    /** Ends raids whose core fell, whose task is gone, or that ran out of time. */
    static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        // Seconds to ticks at 20 per second; the default 300 seconds gives 6000 ticks.
        long timeout = WarCoreRaidConfig.RAID_TIMEOUT_SECONDS.get() * 20L;
        for (Mob scout : scouts(server)) {
            CompoundTag data = scout.getPersistentData();
            UUID taskId = data.m_128342_(TASK_KEY);
            MultiMindWorldData.WarCoreRaidTask task = state.getWarCoreRaidTask(taskId);
            // A scout whose task record was removed elsewhere burrows, with nothing cancelled
            // here.
            if (task == null) {
                retire(scout, now, false);
                continue;
            }
            Entity core = MindIdentityManager.findMindEntity(server, task.targetMindId());
            WarCoreRaidEndReason reason = null;
            if (core == null || !core.m_6084_()) {
                // A missing or dead core ends the raid as COMPLETED when the hive data reports
                // native recovery active for the target Mind, otherwise as TARGET_GONE.
                reason = HiveWorldData.get(server.m_129783_()).isNativeRecoveryActive(task.targetMindId())
                        ? WarCoreRaidEndReason.COMPLETED : WarCoreRaidEndReason.TARGET_GONE;
            } else if (now - data.m_128454_(STARTED_KEY) >= timeout) {
                // Checked only while the core still exists; a raid started at tick 1000 with the
                // default timeout ends at tick 7000 or later.
                reason = WarCoreRaidEndReason.TIMED_OUT;
            } else if (core instanceof LivingEntity target && target.m_9236_() == scout.m_9236_()
                    && (scout.m_5448_() == null || !scout.m_5448_().m_6084_())) {
                // Re-aims the scout at the core only when the core is in the scout's level and the
                // scout has no target or its target is no longer alive; another live target is
                // kept.
                scout.m_6710_(target);
            }
            if (reason != null) {
                // The task is cancelled with its reason before retire, which strips the task id
                // from the scout.
                state.cancelWarCoreRaidTask(taskId, reason);
                retire(scout, now, reason.scoutReturnsHome());
            }
        }
    }

    /**
     * Takes the scout off its raid: it forgets the task and its orders; a scout whose raid
     * succeeded walks home, any other burrows on the spot.
     */
    public static void retire(Mob scout, long now, boolean returnHome) {
        if (scout == null) return;
        // Tags, objective, target and path are all cleared before the scout's fate is chosen, so a
        // scout sent home carries none of the raid's orders.
        scout.getPersistentData().m_128473_(TASK_KEY);
        scout.getPersistentData().m_128473_(STARTED_KEY);
        WarCombatObjectiveRuntime.clear(scout);
        scout.m_6710_(null);
        scout.m_21573_().m_26573_();
        // Even with returnHome true, a scout whose level is not a ServerLevel is discarded.
        if (returnHome && scout.m_9236_() instanceof ServerLevel level) {
            WarRepatriationRuntime.sendHome(level, scout, now);
        } else {
            scout.m_146870_();
        }
    }

    /**
     * Gathers every live mob with TASK_KEY in every server level; launch and tick both run this
     * scan, so its cost grows with all loaded entities.
     */
    private static List<Mob> scouts(MinecraftServer server) {
        List<Mob> scouts = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && mob.m_6084_() && mob.getPersistentData().m_128403_(TASK_KEY)) {
                    scouts.add(mob);
                }
            }
        }
        return scouts;
    }
}
