// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (host, not served here): a block kind; its id comes from BuiltInRegistries.f_256975_.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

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
    public Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(true, Fluids.f_76191_);
    }

    /** getDrops: what breaking the block gives (nothing, unless the block kind says otherwise) */
    public static java.util.List<net.minecraft.world.item.ItemStack> m_49869_(BlockState state,
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return state.m_60734_().drops(state);
    }

    protected java.util.List<net.minecraft.world.item.ItemStack> drops(BlockState state) {
        return java.util.List.of();
    }

    /** use: a player right-clicks the block; nothing happens unless the block kind says otherwise */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** randomTick: the level gives a block one now and then; nothing happens unless the block kind says otherwise */
    public void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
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
