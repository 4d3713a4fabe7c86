// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityTicker (host, not served here): what the
// level runs for a block entity each tick.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    /** tick */
    void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);
}
