// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeMenuType (host, not served here): menu types fed extra data;
// the host builds the client menu with MenuType.create(windowId, inventory, extraData).
package net.minecraftforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }
}
