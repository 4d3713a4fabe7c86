// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (host, not served here): the game's id registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Starts empty, with no default; Minecraft's defaults to pig.
     */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();
    public static final Registry<Item> f_257033_ = new Registry<>();
    public static final Registry<Block> f_256975_ = new Registry<>();
    public static final Registry<MobEffect> f_256974_ = new Registry<>();
    public static final Registry<Enchantment> f_256876_ = new Registry<>();

    private BuiltInRegistries() {
    }
}
