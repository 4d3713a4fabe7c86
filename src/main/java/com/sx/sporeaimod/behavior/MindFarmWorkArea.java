/*
 * Holds a farm area as one dimension, an anchor block and a radius, and tests whether a block lies
 * in the box it spans.
 */
package com.sx.sporeaimod.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * 养殖工作区：维度、锚点与水平半径（1..32）。纵向只看锚点上下各 2 格。
 */
public record MindFarmWorkArea(ResourceKey<Level> dimension, BlockPos anchor, int radius) {
    public static final int VERTICAL_REACH = 2;

    public MindFarmWorkArea {
        // Out-of-range radii are clamped, so 0 becomes 1 and 50 becomes 32.
        radius = Math.max(1, Math.min(32, radius));
    }

    /**
     * A different dimension fails at once; otherwise the box is (2·radius+1) wide on both
     * horizontal axes and five blocks tall, e.g. radius 3 gives 7×5×7.
     */
    public boolean contains(ResourceKey<Level> level, BlockPos pos) {
        return dimension.equals(level)
                && Math.abs(pos.m_123341_() - anchor.m_123341_()) <= radius
                && Math.abs(pos.m_123343_() - anchor.m_123343_()) <= radius
                && Math.abs(pos.m_123342_() - anchor.m_123342_()) <= VERTICAL_REACH;
    }
}
