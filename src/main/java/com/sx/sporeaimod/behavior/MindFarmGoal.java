/*
 * Runs a mind's farming inside its saved work area: a scan every SCAN_INTERVAL_TICKS picks the
 * nearest block to work, the mob walks there, works that one block within reach, and then asks for
 * a new scan on the next tick. The scan also sets the status that status() reports, so a player
 * can see missing seeds or a full inventory. The mode is planting when the primary behaviour is
 * PLANT and harvesting otherwise. The constructor registers the goal with its mob.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * PLANT：在工作区内空的耕地上种下背包里的种子。
 * HARVEST：收割成熟作物，产物放进背包（放不下的掉在脚边），再用同种种子补种。
 */
public class MindFarmGoal extends Goal {
    /**
     * Each scan visits (2·radius+1)² × (2·VERTICAL_REACH+1) blocks; for example, radius 8 gives
     * 289 columns times the vertical span, so scans are spaced out.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Once a job has taken this many ticks, the continue check turns false, so an unreachable
     * block cannot hold the goal.
     */
    private static final int GIVE_UP_TICKS = 200;
    /**
     * This is a squared distance, so work starts within 2 blocks of the block centre.
     */
    private static final double REACH_SQR = 4.0D;

    private final HumanoidMindEntity mob;
    /**
     * This holds the last scan result; status() replaces it with IDLE or RESELECT when farming is
     * off or no usable area exists.
     */
    private MindFarmStatus status = MindFarmStatus.READY;
    private BlockPos job;
    private int jobTicks;
    private int scanCooldown;

    public MindFarmGoal(HumanoidMindEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        mob.attachFarmGoal(this);
    }

    public MindFarmStatus status() {
        if (!mob.getPrimaryBehavior().farming()) return MindFarmStatus.IDLE;
        return area() == null ? MindFarmStatus.RESELECT : status;
    }

    private MindFarmWorkArea area() {
        MindFarmWorkArea area = mob.getFarmWorkArea();
        // An area saved in another dimension counts as none, so its coordinates are never scanned
        // in the current level.
        return area != null && area.dimension().equals(mob.m_9236_().m_46472_()) ? area : null;
    }

    private boolean allowed() {
        return mob.m_9236_() instanceof ServerLevel && mob.getPrimaryBehavior().farming()
                && !mob.isEating() && mob.m_5448_() == null && area() != null;
    }

    @Override
    public boolean m_8036_() {
        // The pre-decrement scans on every 20th call; after a finished job the cooldown is 0, so
        // the next call reaches -1 and scans at once. A disallowed call returns before
        // decrementing.
        if (!allowed() || --scanCooldown > 0) return false;
        scanCooldown = SCAN_INTERVAL_TICKS;
        job = findJob(area());
        return job != null;
    }

    @Override
    public boolean m_8045_() {
        return job != null && jobTicks < GIVE_UP_TICKS && allowed();
    }

    @Override
    public void m_8056_() {
        jobTicks = 0;
        status = MindFarmStatus.WORKING;
        moveToJob();
    }

    @Override
    public void m_8041_() {
        job = null;
        mob.m_21573_().m_26573_();
        // Only WORKING falls back to READY; NO_SEEDS or INVENTORY_FULL from the last scan stay
        // visible.
        if (status == MindFarmStatus.WORKING) status = MindFarmStatus.READY;
    }

    @Override
    public void m_8037_() {
        jobTicks++;
        if (mob.m_20275_(job.m_123341_() + 0.5D, job.m_123342_() + 0.5D, job.m_123343_() + 0.5D) > REACH_SQR) {
            // While the mob is out of reach, the path is requested again every 20 ticks rather
            // than on every tick.
            if (jobTicks % 20 == 0) moveToJob();
            return;
        }
        // The cast holds because allowed() required a ServerLevel on every check.
        work((ServerLevel) mob.m_9236_(), job);
        job = null;
        // The next block is looked for on the following tick.
        scanCooldown = 0;
    }

    private void moveToJob() {
        mob.m_21573_().m_26519_(job.m_123341_() + 0.5D, job.m_123342_(), job.m_123343_() + 0.5D, 1.0D);
    }

    /** Nearest block to work on, or null; also records why there is nothing to do. */
    private BlockPos findJob(MindFarmWorkArea area) {
        ServerLevel level = (ServerLevel) mob.m_9236_();
        MindGirlExpandableInventory inventory = mob.getMindInventory();
        boolean planting = mob.getPrimaryBehavior() == MindPrimaryBehavior.PLANT;
        boolean hasSeeds = inventory.findUnlocked(MindFarmGoal::isSeed) >= 0;
        boolean hasRoom = inventory.findUnlocked(ItemStack::m_41619_) >= 0;
        boolean blocked = false;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        BlockPos anchor = area.anchor();
        for (int dx = -area.radius(); dx <= area.radius(); dx++) {
            for (int dz = -area.radius(); dz <= area.radius(); dz++) {
                for (int dy = -MindFarmWorkArea.VERTICAL_REACH; dy <= MindFarmWorkArea.VERTICAL_REACH; dy++) {
                    BlockPos pos = new BlockPos(anchor.m_123341_() + dx, anchor.m_123342_() + dy, anchor.m_123343_() + dz);
                    // In planting mode a candidate is air above farmland; otherwise it is a ripe
                    // crop.
                    if (!(planting ? canPlant(level, pos) : isRipe(level.m_8055_(pos)))) continue;
                    // Work exists here but cannot be done. Ripe wheat with no empty slot marks the
                    // scan as blocked, and if no block qualifies, the scan ends with
                    // INVENTORY_FULL.
                    if (planting ? !hasSeeds : !hasRoom) {
                        blocked = true;
                        continue;
                    }
                    double distance = mob.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos;
                    }
                }
            }
        }
        // Work wins over blocked; blocked with nothing workable gives NO_SEEDS when planting and
        // INVENTORY_FULL when harvesting.
        status = best != null ? MindFarmStatus.WORKING
                : !blocked ? MindFarmStatus.READY
                : planting ? MindFarmStatus.NO_SEEDS : MindFarmStatus.INVENTORY_FULL;
        return best;
    }

    private void work(ServerLevel level, BlockPos pos) {
        MindGirlExpandableInventory inventory = mob.getMindInventory();
        BlockState state = level.m_8055_(pos);
        if (isRipe(state)) {
            Block crop = state.m_60734_();
            for (ItemStack drop : Block.m_49869_(state, level, pos, null)) {
                ItemStack rest = inventory.insertUnlocked(drop);
                // Drops that do not fit are thrown at the mob's position, so a harvest never loses
                // items.
                if (!rest.m_41619_()) mob.m_19983_(rest);
            }
            level.m_46961_(pos, false);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            // 补种同一种作物。
            plant(level, pos, inventory.findUnlocked(stack -> isSeed(stack)
                    && ((BlockItem) stack.m_41720_()).m_40614_() == crop));
        } else if (canPlant(level, pos)) {
            plant(level, pos, inventory.findUnlocked(MindFarmGoal::isSeed));
        }
    }

    private void plant(ServerLevel level, BlockPos pos, int seedIndex) {
        // A negative index means no matching seed was found; a harvested plot then stays empty
        // until a PLANT scan fills it.
        if (seedIndex < 0 || !canPlant(level, pos)) return;
        Block crop = ((BlockItem) mob.getMindInventory().m_8020_(seedIndex).m_41720_()).m_40614_();
        // The crop is placed only when a seed was actually taken from the inventory.
        if (mob.getMindInventory().consumeOneUnlocked(seedIndex)) {
            level.m_7731_(pos, crop.m_49966_(), 3);
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private static boolean canPlant(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7495_()).m_60734_() instanceof FarmBlock;
    }

    private static boolean isRipe(BlockState state) {
        return state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state);
    }

    private static boolean isSeed(ItemStack stack) {
        // Any item that places a CropBlock counts as a seed, so the casts in plant and work hold.
        return !stack.m_41619_() && stack.m_41720_() instanceof BlockItem item && item.m_40614_() instanceof CropBlock;
    }
}
