// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (host, not served here): a title shown to the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet {
}
