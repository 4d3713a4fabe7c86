// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (host, not served here): marks that the client is connected.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
