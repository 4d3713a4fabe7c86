// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (host, not served here): extra state kept at a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected Level f_58857_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        this.blockState = state;
    }

    /** getBlockState: the state it was made for */
    public BlockState m_58900_() {
        return blockState;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return worldPosition;
    }

    /** setLevel: the level it is placed in */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** setChanged: marks the chunk for saving (nothing to do here). */
    public void m_6596_() {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }
}
