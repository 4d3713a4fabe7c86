/*
 * Defines the two packets of the humanization screen and registers their handlers. A Request
 * carries an entity id, the body's UUID and an action number. The server handler checks that the
 * entity is a living mind girl with that UUID, runs the action through MindHumanizationService.act
 * and answers with a Snapshot built from status. A Snapshot copies Status field for field and adds
 * the entity id and UUID so the client can match it to its body. When the body check fails, a
 * denied snapshot goes back instead.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 拟人化界面的网络包：客户端发来动作（0 刷新、1 交流、2 开始/切换形态、3 保持），服务端经
 * MindHumanizationService 执行后回一份状态快照，由 MindHumanizationScreen.receive 接收。
 */
public final class MindHumanizationPayloads {
    private MindHumanizationPayloads() {
    }

    /** Client -> server: one screen action for the body entityId (checked against bodyUuid). */
    public record Request(int entityId, UUID bodyUuid, int action) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "humanization_request"));
        /**
         * The writer and the reader must keep the same field order: entity id, UUID, action. Any
         * field added to the record has to be added to both in the same place.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (request, buf) -> {
                    buf.m_130130_(request.entityId);
                    buf.m_130077_(request.bodyUuid);
                    buf.m_130130_(request.action);
                },
                buf -> new Request(buf.m_130242_(), buf.m_130259_(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: MindHumanizationService.Status for one body; message is a key under spore_ai.humanization. */
    public record Snapshot(int entityId, UUID bodyUuid, boolean allowed, String stage, boolean communication,
                           int conversations, int requiredConversations, boolean companionship, double travel,
                           double requiredTravel, boolean crisis, int cost, int seconds, String message,
                           long waitTicks, long remainingTicks) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "humanization_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = CustomPacketPayload.codec(
                (s, buf) -> {
                    buf.m_130130_(s.entityId);
                    buf.m_130077_(s.bodyUuid);
                    buf.writeBoolean(s.allowed);
                    // Stage names are written with a 32-character limit and read back with the
                    // same limit. The longest stage name, HUMANIZATION_READY, has 18 characters.
                    buf.m_130072_(s.stage, 32);
                    buf.writeBoolean(s.communication);
                    buf.m_130130_(s.conversations);
                    buf.m_130130_(s.requiredConversations);
                    buf.writeBoolean(s.companionship);
                    buf.writeDouble(s.travel);
                    buf.writeDouble(s.requiredTravel);
                    buf.writeBoolean(s.crisis);
                    buf.m_130130_(s.cost);
                    buf.m_130130_(s.seconds);
                    // Message keys are limited to 64 characters on both write and read. A longer
                    // key added in the service would break encoding.
                    buf.m_130072_(s.message, 64);
                    buf.writeLong(s.waitTicks);
                    buf.writeLong(s.remainingTicks);
                },
                buf -> new Snapshot(buf.m_130242_(), buf.m_130259_(), buf.readBoolean(), buf.m_130136_(32),
                        buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readDouble(),
                        buf.readDouble(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64),
                        buf.readLong(), buf.readLong()));

        /**
         * Arguments are passed in the record's component order. Reordering Status or Snapshot
         * fields without updating this call would silently swap values of the same type, such as
         * the two travel doubles.
         */
        static Snapshot of(int entityId, UUID bodyUuid, MindHumanizationService.Status status) {
            return new Snapshot(entityId, bodyUuid, status.allowed(), status.stage(), status.communication(),
                    status.conversations(), status.requiredConversations(), status.companionship(), status.travel(),
                    status.requiredTravel(), status.crisis(), status.cost(), status.seconds(), status.message(),
                    status.waitTicks(), status.remainingTicks());
        }

        /** For a body that is gone or not this player's to command. */
        static Snapshot denied(int entityId, UUID bodyUuid) {
            // Reports LOCKED, allowed false and zero progress. It still fills in the current
            // configured requirements, cost and seconds, so the screen can show its thresholds.
            return new Snapshot(entityId, bodyUuid, false, MindHumanizationService.Stage.LOCKED.name(), false, 0,
                    MindHumanizationConfig.REQUIRED_CONVERSATIONS.get(), false, 0.0D,
                    MindHumanizationConfig.REQUIRED_TRAVEL.get(), false, MindHumanizationConfig.COST.get(),
                    MindHumanizationConfig.RITUAL_SECONDS.get(), "denied", 0L, 0L);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // The lookup and the action run inside the work queued with enqueueWork, not directly in
        // the receive callback.
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (request, context) -> context.enqueueWork(() -> {
            // A context whose player is not a ServerPlayer is ignored and gets no reply.
            if (context.player() instanceof ServerPlayer player) handle(player, request);
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (snapshot, context) -> context.enqueueWork(() -> MindHumanizationScreen.receive(snapshot)));
    }

    private static void handle(ServerPlayer player, Request request) {
        // A request without a UUID is dropped with no reply at all.
        if (request.bodyUuid() == null) return;
        // The entity is looked up by its network id in the player's current level. The UUID
        // comparison makes sure that id still names the body the screen was opened for.
        if (!(player.m_9236_().m_6815_(request.entityId()) instanceof HumanoidMindEntity body)
                || !body.m_6084_() || !body.m_20148_().equals(request.bodyUuid())) {
            PacketDistributor.sendToPlayer(player, Snapshot.denied(request.entityId(), request.bodyUuid()));
            return;
        }
        // Permission is not checked here. act returns denied and status reports allowed false for
        // a player who may not command the body. Because act runs before status, the snapshot
        // shows the state after the action.
        String message = MindHumanizationService.act(player, body, request.action());
        PacketDistributor.sendToPlayer(player, Snapshot.of(request.entityId(), request.bodyUuid(),
                MindHumanizationService.status(player, body, message)));
    }
}
