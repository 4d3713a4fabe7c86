// Stand-in for Create 0.5.1's com.simibubi.create.content.kinetics.crank.HandCrankBlock (host mod, not served here): the
// hand crank block, which carries its block entity and gives the speed a turn drives it at.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.AllBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HandCrankBlock extends Block implements EntityBlock {
    public HandCrankBlock() {
        super(false);
    }

    /** The speed (RPM) a turn drives the crank at. */
    public int getRotationSpeed() {
        return 32;
    }

    @Override
    public HandCrankBlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HandCrankBlockEntity(AllBlocks.HAND_CRANK_BLOCK_ENTITY, pos, state);
    }
}
