// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity (host mod, not served
// here): a kinetic block entity that drives its network at a speed of its own.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed (RPM, negative backwards) it drives at; 0 stands still. */
    public float getGeneratedSpeed() {
        return 0.0F;
    }

    /** Tells the network its speed or capacity changed; there is no network here to follow. */
    public void updateGeneratedRotation() {
    }
}
