// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (host, not served here): the vanilla items the mod names, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item f_41852_ = register("air", new Item.Properties());
    public static final Item f_42500_ = register("bone", new Item.Properties());
    public static final Item f_42579_ = register("beef", meat(3));
    public static final Item f_42485_ = register("porkchop", meat(3));
    public static final Item f_42658_ = register("mutton", meat(2));
    public static final Item f_42581_ = register("chicken", meat(2));
    public static final Item f_42697_ = register("rabbit", meat(3));
    public static final Item f_42747_ = register("totem_of_undying", new Item.Properties().m_41487_(1));
    public static final Item f_42686_ = register("nether_star", new Item.Properties());
    public static final Item f_42104_ = register("dragon_egg", new Item.Properties());

    private Items() {
    }

    private static Item.Properties meat(int nutrition) {
        return new Item.Properties().m_41489_(new FoodProperties(nutrition, 0.3F));
    }

    private static Item register(String path, Item.Properties properties) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(path), new Item(properties));
    }
}
