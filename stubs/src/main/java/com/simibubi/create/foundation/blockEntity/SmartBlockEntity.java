// Stand-in for Create 0.5.1's com.simibubi.create.foundation.blockEntity.SmartBlockEntity (host mod, not served here): a
// block entity ticked through its block (IBE), with a lazy tick every few ticks; Minecraft's saveAdditional and load are
// final and hand on to write and read, where subclasses keep their data (no behaviours here).
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    protected int lazyTickRate;
    protected int lazyTickCounter;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(10);
    }

    public void tick() {
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    protected void write(CompoundTag tag, boolean clientPacket) {
        super.m_183515_(tag);
    }

    protected void read(CompoundTag tag, boolean clientPacket) {
        super.m_142466_(tag);
    }

    @Override
    protected final void m_183515_(CompoundTag tag) {
        write(tag, false);
    }

    @Override
    public final void m_142466_(CompoundTag tag) {
        read(tag, false);
    }
}
