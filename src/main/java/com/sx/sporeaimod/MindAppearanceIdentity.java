/*
 * Answers the appearance screen's question of which mind a mind-girl body belongs to. The client
 * sends a Request with the entity's network id. The server looks that id up in the sender's level
 * and replies with an Identity only when the entity is a HumanoidMindEntity that already carries a
 * mind id; the Identity holds the body UUID, the mind id and the mind's name from HiveWorldData.
 * The client stores each reply in CLIENT keyed by body UUID, so clientIdentity returns null until
 * a reply for that body has arrived.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 外观界面用的身份查询：客户端问某个心智娘身体属于哪个心智，服务端回心智 ID 和名字，客户端按身体 UUID 记下。
 */
public final class MindAppearanceIdentity {
    /** Client: body UUID to the identity the server reported. */
    private static final Map<UUID, Identity> CLIENT = new ConcurrentHashMap<>();

    private MindAppearanceIdentity() {
    }

    /** Client -> server: whose body is entityId? */
    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "appearance_identity_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.m_130130_(r.entityId), buf -> new Request(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: the body bodyUuid carries the mind mindId, named mindName. */
    public record Identity(UUID bodyUuid, UUID mindId, String mindName) implements CustomPacketPayload {
        public static final Type<Identity> TYPE = new Type<>(new ResourceLocation("spore_ai", "appearance_identity"));
        public static final StreamCodec<FriendlyByteBuf, Identity> STREAM_CODEC = CustomPacketPayload.codec(
                (identity, buf) -> {
                    // The decoder below reads the two UUIDs and then the name in this same order,
                    // because Java evaluates constructor arguments left to right; reordering
                    // either side would swap bodyUuid and mindId.
                    buf.m_130077_(identity.bodyUuid);
                    buf.m_130077_(identity.mindId);
                    buf.m_130070_(identity.mindName);
                },
                buf -> new Identity(buf.m_130259_(), buf.m_130259_(), buf.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            // Runs on the server thread through enqueueWork; a sender that is not a ServerPlayer,
            // or an id that finds nothing or another entity type, gets no reply at all.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.m_9236_().m_6815_(r.entityId()) instanceof HumanoidMindEntity body)) return;
            UUID mindId = MindIdentityManager.peekMindId(body);
            if (mindId == null) return;
            PacketDistributor.sendToPlayer(player, new Identity(body.m_20148_(), mindId,
                    HiveWorldData.get(player.f_8924_.m_129783_()).getMindName(mindId)));
        }));
        registrar.playToClient(Identity.TYPE, Identity.STREAM_CODEC,
                (identity, context) -> context.enqueueWork(() -> CLIENT.put(identity.bodyUuid(), identity)));
    }

    /** Client: what the server said about this body, or null. */
    public static Identity clientIdentity(UUID bodyUuid) {
        // The null check is needed because ConcurrentHashMap throws on a null key in get.
        return bodyUuid == null ? null : CLIENT.get(bodyUuid);
    }
}
