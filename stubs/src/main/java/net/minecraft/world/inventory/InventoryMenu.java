// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu (host, not served here): a player's own menu, one slot per inventory slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Container playerInventory) {
        super(null, 0);
        for (int i = 0; i < playerInventory.m_6643_(); i++) {
            m_38897_(new Slot(playerInventory, i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        }
    }
}
