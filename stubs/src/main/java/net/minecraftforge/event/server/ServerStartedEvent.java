// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStartedEvent (host, not served here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
