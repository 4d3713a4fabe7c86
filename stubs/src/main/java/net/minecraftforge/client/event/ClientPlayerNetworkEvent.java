// Stand-in for Forge 47's net.minecraftforge.client.event.ClientPlayerNetworkEvent (host, not served here): the client left a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
