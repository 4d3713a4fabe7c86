// Stand-in for Minecraft 1.20.1's net.minecraft.world.MenuProvider (host, not served here): a titled menu factory handed to openScreen.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName */
    Component m_5446_();
}
