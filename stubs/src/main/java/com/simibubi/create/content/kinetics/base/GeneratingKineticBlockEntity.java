// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity (host mod, not served
// here): a kinetic block entity that drives its network at a speed of its own; the network learns its speed and capacity
// only when it calls updateGeneratedRotation.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    private float networkCapacity;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed (RPM, negative backwards) it drives at; 0 stands still. */
    public float getGeneratedSpeed() {
        return 0.0F;
    }

    /** Tells the network (on the server) the speed it drives at, read back by getSpeed(), and its capacity per RPM. */
    public void updateGeneratedRotation() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        speed = getGeneratedSpeed();
        networkCapacity = speed == 0.0F ? 0.0F : calculateAddedStressCapacity();
    }

    /** Host side: the capacity per RPM its network was last told (Create keeps it in the network, not stood in here). */
    public float networkCapacity() {
        return networkCapacity;
    }
}
