/*
 * Keeps a singleton whose constructor registers a single message on the channel, plus a map from
 * type id to an entry holding the codec and the two direction handlers. The playTo methods fill
 * that map, and encode and decode look entries up by id. handle then picks the handler for the
 * arriving direction and wraps Forge's context. Every type must be registered on both sides before
 * it is sent or received, because an unknown id throws in both encode and decode.
 */
package com.sx.sporeaimod.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Registers payloads on one Forge channel. Every payload travels as a {@link Packet}: its type id,
 * then its body written by its codec; the receiving side reads the id and hands the decoded payload
 * to the handler registered for that direction.
 */
public final class PayloadRegistrar {
    private static final String VERSION = "1";
    /**
     * Client and server each accept only the exact same version string, so a peer on another
     * version is refused.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("spore_ai", "main"), () -> VERSION, VERSION::equals, VERSION::equals);
    private static final PayloadRegistrar INSTANCE = new PayloadRegistrar();

    private final Map<ResourceLocation, Entry<?>> entries = new HashMap<>();

    private PayloadRegistrar() {
        // Discriminator 0 is the only one used. The payload's own id, written at the start of the
        // body, is what tells the kinds apart.
        CHANNEL.registerMessage(0, Packet.class, this::encode, this::decode, this::handle, Optional.empty());
    }

    public static PayloadRegistrar get() {
        return INSTANCE;
    }

    public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Handler<T> handler) {
        // Both playTo methods reach the same entry for an id, so registering a type once toClient
        // and once toServer keeps both handlers.
        entry(type, codec).toClient = handler;
    }

    public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Handler<T> handler) {
        entry(type, codec).toServer = handler;
    }

    public <T extends CustomPacketPayload> void playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Handler<T> handler) {
        Entry<T> entry = entry(type, codec);
        entry.toClient = handler;
        entry.toServer = handler;
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> Entry<T> entry(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec) {
        // computeIfAbsent keeps the first codec seen for an id. A later registration with another
        // codec changes only the handlers.
        return (Entry<T>) entries.computeIfAbsent(type.id(), id -> new Entry<>(codec));
    }

    @SuppressWarnings("unchecked")
    private void encode(Packet packet, FriendlyByteBuf buf) {
        ResourceLocation id = packet.payload().type().id();
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entries.get(id);
        if (entry == null) throw new IllegalStateException("Unregistered payload " + id);
        // The id is written first as a string, so decode can find the right codec before it reads
        // the body.
        buf.m_130070_(id.toString());
        entry.codec.encode(buf, packet.payload());
    }

    private Packet decode(FriendlyByteBuf buf) {
        ResourceLocation id = new ResourceLocation(buf.m_130277_());
        Entry<?> entry = entries.get(id);
        if (entry == null) throw new IllegalStateException("Unregistered payload " + id);
        return new Packet(entry.codec.decode(buf));
    }

    @SuppressWarnings("unchecked")
    private void handle(Packet packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context forge = supplier.get();
        boolean toServer = forge.getDirection() == NetworkDirection.PLAY_TO_SERVER;
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entries.get(packet.payload().type().id());
        // A direction with no handler leaves the handler null. The packet is still marked handled
        // below, so it is dropped without error.
        Handler<CustomPacketPayload> handler = toServer ? entry.toServer : entry.toClient;
        if (handler != null) {
            handler.handle(packet.payload(), new Context(forge, toServer));
        }
        forge.setPacketHandled(true);
    }

    /** The one message type on the channel. */
    record Packet(CustomPacketPayload payload) {
    }

    /**
     * One per type id. The codec is fixed when the entry is created, and a handler stays null for
     * any direction that was never registered.
     */
    private static final class Entry<T extends CustomPacketPayload> {
        final StreamCodec<FriendlyByteBuf, T> codec;
        Handler<T> toClient;
        Handler<T> toServer;

        Entry(StreamCodec<FriendlyByteBuf, T> codec) {
            this.codec = codec;
        }
    }

    @FunctionalInterface
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    /** The handler's view of the delivery: the work queue and the player on this side. */
    public static final class Context {
        private final NetworkEvent.Context forge;
        private final boolean serverSide;

        Context(NetworkEvent.Context forge, boolean serverSide) {
            this.forge = forge;
            this.serverSide = serverSide;
        }

        public void enqueueWork(Runnable work) {
            forge.enqueueWork(work);
        }

        /** The sender on the server; the local player on the client. */
        public Player player() {
            return serverSide ? forge.getSender() : Minecraft.m_91087_().f_91074_;
        }
    }
}
