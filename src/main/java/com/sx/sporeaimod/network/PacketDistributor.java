/*
 * Wraps each payload in a PayloadRegistrar.Packet and sends it on the shared channel, either from
 * the server to one player or from the client to the server.
 */
package com.sx.sporeaimod.network;

import net.minecraft.server.level.ServerPlayer;

/** Sends payloads over the mod's channel. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new PayloadRegistrar.Packet(payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.CHANNEL.sendToServer(new PayloadRegistrar.Packet(payload));
    }
}
