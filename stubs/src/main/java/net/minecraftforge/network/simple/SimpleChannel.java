// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel (host, not served here). One process plays
// both sides: a message sent is encoded into a buffer, decoded from it and handled on the other side at once.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server-side player of the one client; the host sets it when the player logs in. */
    public static Supplier<ServerPlayer> clientConnection = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Registered<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        messages.put(type, new Registered<>(encoder, decoder, handler));
    }

    public <M> void sendToServer(M message) {
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, clientConnection.get()));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // Only the one local client can receive.
        if (target.player() != null && target.player() == clientConnection.get()) {
            deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Registered<M> registered = (Registered<M>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message on " + name + ": " + message);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registered.encoder.accept(message, buf);
        M received = registered.decoder.apply(buf);
        registered.handler.accept(received, () -> context);
    }

    private record Registered<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }
}
