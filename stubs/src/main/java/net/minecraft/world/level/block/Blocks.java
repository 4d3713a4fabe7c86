// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (host, not served here): the vanilla blocks the mod names, and the
// wheat crop and farmland its mind girl farms, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(false));
    public static final Block f_49990_ = register("water", new Block(false, Fluids.f_76193_));
    public static final Block f_50493_ = register("dirt", new Block(true));
    public static final Block f_50087_ = register("chest", new Block(true));
    public static final Block f_50325_ = register("trapped_chest", new Block(true));
    public static final Block f_50085_ = register("spawner", new Block(true));
    public static final Block f_50095_ = register("oak_sign", new Block(false));
    public static final Block f_50092_ = register("wheat", new CropBlock(() -> Items.f_42404_, () -> Items.f_42405_));
    public static final Block f_50093_ = register("farmland", new FarmBlock());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(path), block);
    }
}
