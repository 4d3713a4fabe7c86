// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (host, not served here): a block kind; its id comes from BuiltInRegistries.f_256975_.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    private final boolean solid;
    private final Fluid fluid;
    private final BlockState defaultState;

    /** solid: has a full collision box and conducts (false for air, signs, fluids). */
    public Block(boolean solid, Fluid fluid) {
        this.solid = solid;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }

    public Block(boolean solid) {
        this(solid, Fluids.f_76191_);
    }

    /** A solid block of the given properties. */
    public Block(BlockBehaviour.Properties properties) {
        this(true, Fluids.f_76191_);
    }

    /** getDrops: what breaking the block gives (nothing, unless the block kind says otherwise) */
    public static List<ItemStack> m_49869_(BlockState state,
            ServerLevel level, BlockPos pos,
            BlockEntity blockEntity) {
        return state.m_60734_().drops(state);
    }

    protected List<ItemStack> drops(BlockState state) {
        return List.of();
    }

    /** use: a player right-clicks the block; nothing happens unless the block kind says otherwise */
    public InteractionResult m_6227_(BlockState state, Level level,
            BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** randomTick: the level gives a block one now and then; nothing happens unless the block kind says otherwise */
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos) {
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public Fluid fluid() {
        return fluid;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + id + "}";
    }
}
