// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity (host mod, not served here):
// each turn keeps the crank running for 10 ticks, forwards or backwards, at its block's rotation speed with 8 SU per RPM, as
// Create counts a generator's capacity (the network multiplies it by the speed: 256 SU at 32 RPM).
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HandCrankBlockEntity extends GeneratingKineticBlockEntity {
    private boolean backwards;
    private long turnedUntil = Long.MIN_VALUE;

    public HandCrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void turn(boolean back) {
        backwards = back;
        turnedUntil = f_58857_.m_46467_() + 10;
    }

    @Override
    public float getGeneratedSpeed() {
        int speed = ((HandCrankBlock) m_58900_().m_60734_()).getRotationSpeed();
        return f_58857_ == null || f_58857_.m_46467_() >= turnedUntil ? 0.0F : backwards ? -speed : speed;
    }

    @Override
    public float calculateAddedStressCapacity() {
        return 8.0F;
    }
}
