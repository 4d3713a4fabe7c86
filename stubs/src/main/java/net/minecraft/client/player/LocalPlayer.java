// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (host, not served here): the client's own player; closing its container tells the server and closes the screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, GameProfile profile) {
        super(level, pos, 0.0F, profile);
    }

    /** The host's part of the connection: the server is told when the client closes its menu. */
    public Runnable serverMenuClosed = () -> {
    };

    /** closeContainer: tells the server, then closes the menu and the screen here */
    @Override
    public void m_6915_() {
        serverMenuClosed.run();
        clientSideCloseContainer();
    }

    /** clientSideCloseContainer: the server closed the menu, or the client did */
    public void clientSideCloseContainer() {
        super.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }
}
