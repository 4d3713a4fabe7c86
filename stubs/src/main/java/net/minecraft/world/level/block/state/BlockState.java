// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (host, not served here): a placed block (no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final FluidState fluidState;

    public BlockState(Block block) {
        this.block = block;
        this.fluidState = new FluidState(block.fluid());
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    /** isRedstoneConductor */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        // Here the solid flag decides, not Minecraft's per-block conductor setting.
        return block.isSolid();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Here it is a full cube or empty; Minecraft gives each block its own shape.
        return block.isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return fluidState;
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "}";
    }
}
