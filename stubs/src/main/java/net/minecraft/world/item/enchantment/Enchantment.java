// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (host, not served here): an enchantment kind; its id comes from BuiltInRegistries.f_256876_.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final Set<Enchantment> incompatible;

    /** incompatible: other enchantments this one cannot share an item with */
    public Enchantment(int maxLevel, Set<Enchantment> incompatible) {
        this.maxLevel = maxLevel;
        this.incompatible = Set.copyOf(incompatible);
    }

    public Enchantment(int maxLevel) {
        this(maxLevel, Set.of());
    }

    /** getMaxLevel */
    public int m_6586_() {
        return maxLevel;
    }

    /** canEnchant: any non-empty stack */
    public boolean m_6081_(ItemStack stack) {
        return !stack.m_41619_();
    }

    /** isCompatibleWith: not itself and not declared incompatible either way */
    public boolean m_44695_(Enchantment other) {
        return other != this && !incompatible.contains(other) && !other.incompatible.contains(this);
    }
}
