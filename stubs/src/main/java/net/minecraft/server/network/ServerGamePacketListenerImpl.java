// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (host, not served here): a player's connection; keeps what was sent to it.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final List<Packet> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** send */
    public void m_9829_(Packet packet) {
        sent.add(packet);
    }

    /** Everything sent so far, oldest first. */
    public List<Packet> sentPackets() {
        return List.copyOf(sent);
    }
}
