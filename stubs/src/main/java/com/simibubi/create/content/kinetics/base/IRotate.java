// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.base.IRotate (host mod, not served here): a kinetic block,
// its rotation axis and the faces a shaft joins it on.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);
}
