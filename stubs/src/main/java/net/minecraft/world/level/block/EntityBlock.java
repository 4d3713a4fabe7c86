// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.EntityBlock (host, not served here): a block that carries a
// block entity, and may give the level a ticker for it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** newBlockEntity */
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** getTicker: none unless the block says otherwise */
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
