// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (host, not served here): the vanilla items the mod names, and the
// armour and farm items its mind girl wears and farms with, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Air is a plain item with no block here, unlike Minecraft, where it is an item for the air
     * block.
     */
    public static final Item f_41852_ = register("air", new Item.Properties());
    public static final Item f_42500_ = register("bone", new Item.Properties());
    public static final Item f_42579_ = register("beef", meat(3));
    public static final Item f_42485_ = register("porkchop", meat(3));
    public static final Item f_42658_ = register("mutton", meat(2));
    /**
     * Raw chicken is plain food in this stub, while in Minecraft eating it also has a 30% chance
     * of giving Hunger.
     */
    public static final Item f_42581_ = register("chicken", meat(2));
    public static final Item f_42697_ = register("rabbit", meat(3));
    public static final Item f_42747_ = register("totem_of_undying", new Item.Properties().m_41487_(1));
    public static final Item f_42686_ = register("nether_star", new Item.Properties());
    public static final Item f_42104_ = register("dragon_egg", new Item.Properties());
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42404_ = register("wheat_seeds", new BlockItem(Blocks.f_50092_, new Item.Properties()));
    public static final Item f_42405_ = register("wheat", new Item.Properties());
    /** farmland's block item */
    public static final Item FARMLAND = register("farmland", new BlockItem(Blocks.f_50093_, new Item.Properties()));

    private Items() {
    }

    private static Item.Properties meat(int nutrition) {
        return new Item.Properties().m_41489_(new FoodProperties(nutrition, 0.3F));
    }

    private static Item register(String path, Item.Properties properties) {
        return register(path, new Item(properties));
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(path), item);
    }
}
