// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (host, not served here): numbered item slots, with what
// Minecraft makes abstract (Clearable's clearContent among them).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** isEmpty */
    boolean m_7983_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** removeItem: takes up to amount from the slot */
    ItemStack m_7407_(int slot, int amount);

    /** removeItemNoUpdate: takes the whole stack from the slot */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid */
    boolean m_6542_(Player player);

    /** clearContent (Clearable) */
    void m_6211_();
}
