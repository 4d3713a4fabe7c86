// Stand-in for Create 0.5.1's com.simibubi.create.foundation.block.IBE (host mod, not served here): a block that carries a
// block entity of one type, makes it through that type and ticks it when it is a SmartBlockEntity.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return getBlockEntityType().m_155264_(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> m_142354_(Level level, BlockState state, BlockEntityType<S> type) {
        if (!SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass())) return null;
        return (tickLevel, pos, tickState, blockEntity) -> ((SmartBlockEntity) blockEntity).tick();
    }
}
