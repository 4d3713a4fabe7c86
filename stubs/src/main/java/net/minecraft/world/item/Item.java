// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (host, not served here): an item kind; its id comes from BuiltInRegistries.f_257033_.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;

public class Item {
    private final int maxStackSize;
    private final FoodProperties food;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.food = properties.food;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** Forge's getFoodProperties(stack, entity): the food this item is, or null */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) {
        return food;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    public static class Properties {
        int maxStackSize = 64;
        FoodProperties food;

        /** stacksTo */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** food */
        public Properties m_41489_(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
