// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet (host, not served here): something sent to a client.
package net.minecraft.network.protocol;

public interface Packet {
}
