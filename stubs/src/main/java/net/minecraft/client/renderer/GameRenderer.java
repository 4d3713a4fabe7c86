// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (host, not served here): remembers the last item-activation animation.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    /** The item whose activation animation was last shown; the host reads it. */
    public ItemStack activatedItem;

    public void m_109113_(ItemStack stack) {
        activatedItem = stack;
    }
}
