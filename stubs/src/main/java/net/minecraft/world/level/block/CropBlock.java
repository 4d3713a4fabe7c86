// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock (host, not served here): a crop with ages 0..7,
// ripe at 7, growing an age on a random tick; breaking it gives its seed, and its produce too when ripe.
package net.minecraft.world.level.block;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    private final BlockState[] ages = new BlockState[8];
    private final Supplier<Item> seed;
    private final Supplier<Item> produce;

    public CropBlock(Supplier<Item> seed, Supplier<Item> produce) {
        super(false);
        this.seed = seed;
        this.produce = produce;
        ages[0] = m_49966_();
        for (int age = 1; age < ages.length; age++) ages[age] = new BlockState(this);
    }

    /** getStateForAge */
    public BlockState m_52289_(int age) {
        return ages[Math.max(0, Math.min(ages.length - 1, age))];
    }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) {
        return state == ages[ages.length - 1];
    }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos) {
        int age = Arrays.asList(ages).indexOf(state);
        if (age >= 0 && age < ages.length - 1) level.m_7731_(pos, ages[age + 1], 2);
    }

    @Override
    protected List<ItemStack> drops(BlockState state) {
        return m_52307_(state) ? List.of(new ItemStack(produce.get()), new ItemStack(seed.get()))
                : List.of(new ItemStack(seed.get()));
    }
}
