/*
 * Drives autonomous war deployments on each call: every side of each campaign past MOBILIZATION,
 * throttled through LAST_BATCH to one batch per deployment interval, gets a front, the staging
 * node nearest it and a new detachment. In the same pass the side may launch a core raid scout
 * when its plan is SIEGE_CORE, try a war calamity in CALAMITY, and try an outpost from BATTLE on.
 * LAST_BATCH is the only state kept here; it lives in memory, is pruned to the sides seen in each
 * pass, and is emptied by clearAll.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Autonomous war deployments. Every warDeploymentIntervalSeconds each side of a campaign past
 * MOBILIZATION raises one detachment (at most warDeploymentMaxBatch units, paid from the Mind's
 * nutrients) for the front its plan attacks, or else for a front it defends. The unit tier follows
 * the Mind's nutrients, capped by the phase. In CALAMITY a side also tries a war calamity, and from
 * BATTLE on it may grow an outpost halfway to a distant front to carry its supply line.
 */
public final class WarDeploymentScheduler {
    /**
     * Calamity ids from which tryWarCalamity draws one uniformly.
     */
    private static final List<String> WAR_CALAMITIES = List.of("spore:sieger", "spore:howitzer", "spore:hohlfresser");
    /**
     * Cap on a side's active OUTPOST nodes in one dimension, checked by tryOutpost.
     */
    private static final int MAX_OUTPOSTS_PER_DIMENSION = 3;

    private record SideKey(UUID campaignId, UUID mindId) {}

    /**
     * Last batch tick per campaign and Mind, so a Mind in two campaigns is throttled separately in
     * each.
     */
    private static final Map<SideKey, Long> LAST_BATCH = new HashMap<>();

    private WarDeploymentScheduler() {}

    public static void clearAll() {
        LAST_BATCH.clear();
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        // With the strategic theater off nothing runs, and LAST_BATCH is not pruned either.
        if (!theater.strategicTheaterEnabled()) return;
        WarTuning tuning = WarTuning.fromConfig();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        Set<SideKey> live = new HashSet<>();
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            // Skipped before their keys join live, so entries for campaigns back in MOBILIZATION
            // are dropped at the end of the pass.
            if (campaign.phase() == WarPhase.MOBILIZATION) continue;
            for (UUID side : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                SideKey key = new SideKey(campaign.campaignId(), side);
                live.add(key);
                Long last = LAST_BATCH.get(key);
                // With a 30-second interval (600 ticks), a side that batched at tick 1000 is
                // skipped until tick 1600.
                if (last != null && now - last < tuning.deploymentIntervalSeconds() * 20L) continue;
                WarFrontRecord front = frontFor(state, campaign, side);
                // A side with no front or staging node neither stamps LAST_BATCH nor tries raids,
                // calamities or outposts, and is retried on the next call.
                if (front == null) continue;
                TerritoryNodeRecord staging = stagingNode(state, side, front);
                if (staging == null) continue;
                // Stamped before raiseDetachment, so a batch that ends early for lack of room or
                // nutrients still waits a full interval.
                LAST_BATCH.put(key, now);
                raiseDetachment(state, hive, tuning, theater, campaign, side, front, staging, now);
                WarStrategyService.Plan plan = WarStrategyService.planFor(campaign.campaignId(), side);
                ServerLevel level = WarTerritoryService.levelOf(server, staging.dimension());
                // Raid scouts go out only for SIEGE_CORE plans and from the staging node's level;
                // launch applies its own enable flag and per-Mind limit.
                if (plan != null && plan.kind() == WarStrategyService.PlanKind.SIEGE_CORE && level != null) {
                    WarCoreRaidScoutLifecycle.launch(level, state, campaign, side,
                            BlockPos.m_122022_(staging.packedPosition()), now);
                }
                if (campaign.phase() == WarPhase.CALAMITY) tryWarCalamity(server, campaign, side, front, tuning);
                // Relies on WarPhase's declaration order: BATTLE and each phase declared after it
                // qualify.
                if (campaign.phase().ordinal() >= WarPhase.BATTLE.ordinal()) {
                    tryOutpost(server, state, theater, side, staging, front, now);
                }
            }
        }
        // Forgets sides whose campaign ended or returned to MOBILIZATION, so the map holds only
        // current sides.
        LAST_BATCH.keySet().retainAll(live);
    }

    /** The front the side's plan attacks, else any active front it defends. */
    private static WarFrontRecord frontFor(MultiMindWorldData state, WarCampaignRecord campaign, UUID side) {
        // Only active fronts of this campaign's pair count. A front this side attacks that matches
        // the plan's target node is returned at once; otherwise the first defended front met is
        // returned, or null.
        WarStrategyService.Plan plan = WarStrategyService.planFor(campaign.campaignId(), side);
        WarFrontRecord defended = null;
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front == null || !front.active() || !campaign.pairKey().equals(front.campaignPairKey())) continue;
            if (side.equals(front.attackerMindId()) && plan != null && front.targetNodeId().equals(plan.targetNodeId())) {
                return front;
            }
            if (side.equals(front.defenderMindId()) && defended == null) defended = front;
        }
        return defended;
    }

    /** The side's active node in the front's dimension nearest to it. */
    private static TerritoryNodeRecord stagingNode(MultiMindWorldData state, UUID side, WarFrontRecord front) {
        // Compares squared x and z distances only, since just the ordering matters; height is
        // ignored.
        BlockPos target = BlockPos.m_122022_(front.packedPosition());
        TerritoryNodeRecord best = null;
        double bestDistance = Double.MAX_VALUE;
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node == null || !node.active() || !side.equals(node.ownerMindId())
                    || !front.dimension().equals(node.dimension())) continue;
            BlockPos at = BlockPos.m_122022_(node.packedPosition());
            double dx = at.m_123341_() - target.m_123341_();
            double dz = at.m_123343_() - target.m_123343_();
            if (dx * dx + dz * dz < bestDistance) {
                best = node;
                bestDistance = dx * dx + dz * dz;
            }
        }
        return best;
    }

    private static void raiseDetachment(MultiMindWorldData state, HiveWorldData hive, WarTuning tuning,
            WarTheaterConfig.Tuning theater, WarCampaignRecord campaign, UUID side, WarFrontRecord front,
            TerritoryNodeRecord staging, long now) {
        // Sums the strength of this side's detachments on this front that are not DESTROYED,
        // abstract and materialized alike.
        int fielded = 0;
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment != null && front.frontId().equals(detachment.frontId()) && side.equals(detachment.mindId())
                    && detachment.status() != WarDetachmentRecord.Status.DESTROYED) {
                fielded += detachment.strength();
            }
        }
        // Room left under the per-front limit: a limit of 12, 10 fielded and a max batch of 4 give
        // 2.
        int batch = Math.min(tuning.deploymentMaxBatch(), theater.maxLoadedUnitsPerSidePerFront() - fielded);
        if (batch <= 0) return;
        int nutrients = hive.getMindInfectionPoints(side);
        // The nutrient tier is capped by the highest tier the campaign phase allows.
        int tier = Math.min(tuning.tierFor(nutrients), WarTuning.maxTierFor(campaign.phase()));
        List<String> units = tuning.unitsForTier(tier);
        if (units.isEmpty()) return;
        // One unit type is drawn at random from the tier, and the whole batch is of that type.
        String unit = units.get(ThreadLocalRandom.current().nextInt(units.size()));
        // Cost floors at 1, so the division below never divides by zero.
        int cost = Math.max(1, UnitNutrientCostService.cost(unit));
        // Shrinks the batch to what nutrients pay for: 2 units of cost 5 with 7 nutrients becomes
        // 1; negative nutrients count as 0.
        batch = Math.min(batch, Math.max(0, nutrients) / cost);
        // The whole batch is paid before the record is stored; a refused deduction stores nothing.
        if (batch <= 0 || !hive.tryDeductMindInfectionPoints(side, cost * batch)) return;
        // The detachment starts ABSTRACT at the staging node's position.
        state.putWarDetachment(WarDetachmentRecord.raise(campaign.campaignId(), front.frontId(), side, unit, batch,
                front.dimension(), staging.packedPosition(), now));
    }

    /** A war calamity set out from the Mind's body toward the front; the deployment service checks phase, cost and cooldown. */
    private static void tryWarCalamity(MinecraftServer server, WarCampaignRecord campaign, UUID side,
                                       WarFrontRecord front, WarTuning tuning) {
        // Runs only when the Mind's body is in a server level of the front's dimension; the
        // calamity sets out from that body.
        Entity source = MindIdentityManager.findMindEntity(server, side);
        if (source == null || !(source.m_9236_() instanceof ServerLevel level)
                || !front.dimension().equals(WarTerritoryService.dimensionOf(level))) return;
        Vec3 target = Vec3.m_82539_(BlockPos.m_122022_(front.packedPosition()));
        // Random pick; canDeployWar may still refuse it and then nothing is deployed.
        String calamity = WAR_CALAMITIES.get(ThreadLocalRandom.current().nextInt(WAR_CALAMITIES.size()));
        if (!CalamityDeploymentService.Runtime.canDeployWar(level, side, calamity, source.m_20182_(), target,
                campaign.phase(), tuning)) return;
        CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.WAR, level, null, side, source, null, calamity,
                target, false, campaign.phase(), tuning);
    }

    /**
     * Grows an outpost block halfway to a front beyond three quarters of the supply link
     * distance, on open ground in a loaded chunk, when the block damage mode allows war assets.
     */
    private static void tryOutpost(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning theater,
                                   UUID side, TerritoryNodeRecord staging, WarFrontRecord front, long now) {
        // No outpost unless the block damage mode allows war assets.
        if (!theater.blockDamageMode().allowsWarAssets()) return;
        BlockPos from = BlockPos.m_122022_(staging.packedPosition());
        BlockPos to = BlockPos.m_122022_(front.packedPosition());
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        // Only for fronts at least three quarters of supplyLinkDistance away horizontally: with a
        // link distance of 64 the front must lie 48 blocks or more from staging.
        if (Math.sqrt(dx * dx + dz * dz) < theater.supplyLinkDistance() * 0.75D) return;
        int outposts = 0;
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && node.active() && side.equals(node.ownerMindId())
                    && node.kind() == TerritoryNodeRecord.Kind.OUTPOST && front.dimension().equals(node.dimension())) {
                outposts++;
            }
        }
        if (outposts >= MAX_OUTPOSTS_PER_DIMENSION) return;
        ServerLevel level = WarTerritoryService.levelOf(server, front.dimension());
        // Halfway point, rounded: staging x 100 and front x 141 give dx 41, half 20.5 rounds to
        // 21, so x 121.
        int x = from.m_123341_() + (int) Math.round(dx / 2.0D);
        int z = from.m_123343_() + (int) Math.round(dz / 2.0D);
        // The chunk check uses the staging y; the outpost's real y comes from the heightmap on the
        // next line.
        if (level == null || !level.m_46805_(new BlockPos(x, from.m_123342_(), z))) return;
        BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // A non-air surface block is replaced only when the mode also allows terrain damage.
        if (!level.m_46805_(pos) || (!level.m_8055_(pos).m_60795_() && !theater.blockDamageMode().allowsTerrain())) return;
        BlockState block = WarTheaterRegistration.WAR_NODE.get().m_49966_();
        level.m_7731_(pos, block, 3);
        BlockEntity placed = level.m_7702_(pos);
        // Uses the block entity the placed block created; if there is none or it has another type,
        // a new MindWarNodeBlockEntity is made and added, so registerOutpost always receives one.
        MindWarNodeBlockEntity anchor = placed instanceof MindWarNodeBlockEntity existing ? existing
                : new MindWarNodeBlockEntity(pos, block);
        if (anchor != placed) level.m_151523_(anchor);
        WarTerritoryService.registerOutpost(level, state, pos, anchor, side, now);
    }
}
