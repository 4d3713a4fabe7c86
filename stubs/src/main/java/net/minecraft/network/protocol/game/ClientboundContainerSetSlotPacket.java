// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (host, not served here): one menu slot's new contents.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) implements Packet {
    public ClientboundContainerSetSlotPacket {
        itemStack = itemStack.m_41777_();
    }
}
