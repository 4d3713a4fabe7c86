// Stand-in for Forge 47's net.minecraftforge.network.NetworkHooks (host, not served here): opening a menu screen for a player.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public class NetworkHooks {
    /** Host hook: opens the server menu and its client screen in the one process. No-op until the host sets it. */
    public static ScreenOpener screenOpener = (player, provider, extraData) -> { };

    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        screenOpener.open(player, provider, extraData);
    }

    @FunctionalInterface
    public interface ScreenOpener {
        void open(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData);
    }
}
