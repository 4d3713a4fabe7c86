// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.base.KineticBlockEntity (host mod, not served here):
// the block entity of a rotating block and the speed its network turns it at; there are no kinetic networks here.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed (RPM) its network turns it at. */
    public float getSpeed() {
        return speed;
    }

    /** The stress capacity this block adds to its network, per RPM (the network multiplies it by the speed): none, unless it generates. */
    public float calculateAddedStressCapacity() {
        return 0.0F;
    }
}
