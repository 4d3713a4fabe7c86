/*
 * Carries the network traffic for a body's primary behavior. Request asks for a body's state and
 * SetPrimary asks to switch it, using the entity network id and the behavior's network id. Both
 * are handled on the server thread and end in sendSnapshot, which replies only when
 * MindPrimaryBehaviorService.authorizedBody returns a body for that player and entity. The client
 * keeps the latest Snapshot per entity id in CLIENT and reads it through clientSnapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindFarmWorkArea;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 心智娘主行为（跟随/待命/摇柄/种植/收获）的网络包。切换经 MindPrimaryBehaviorService，只有有权指挥她的玩家可以；
 * 每次请求或切换后服务端回一份行为快照，客户端按实体 ID 缓存，行为界面据此显示。
 */
public final class MindBehaviorPayloads {
    /** Client: the latest snapshot per entity id. */
    private static final Map<Integer, Snapshot> CLIENT = new ConcurrentHashMap<>();

    private MindBehaviorPayloads() {
    }

    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "behavior_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.m_130130_(r.entityId), buf -> new Request(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** behaviorId is MindPrimaryBehavior.networkId(). */
    public record SetPrimary(int entityId, int behaviorId) implements CustomPacketPayload {
        public static final Type<SetPrimary> TYPE = new Type<>(new ResourceLocation("spore_ai", "behavior_set_primary"));
        public static final StreamCodec<FriendlyByteBuf, SetPrimary> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    buf.m_130130_(r.entityId);
                    buf.m_130130_(r.behaviorId);
                },
                buf -> new SetPrimary(buf.m_130242_(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** farmAnchor is null without a work area; farmState is a MindFarmStatus name. */
    public record Snapshot(int entityId, UUID bodyUuid, int behaviorId, BlockPos farmAnchor, int farmRadius,
                           String farmState) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "behavior_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = CustomPacketPayload.codec(
                (s, buf) -> {
                    buf.m_130130_(s.entityId);
                    buf.m_130077_(s.bodyUuid);
                    buf.m_130130_(s.behaviorId);
                    // The presence flag goes first so the decoder knows whether a packed-long
                    // anchor follows. The decoder builds Snapshot from its arguments left to
                    // right, so it must keep this exact field order.
                    buf.writeBoolean(s.farmAnchor != null);
                    if (s.farmAnchor != null) buf.writeLong(s.farmAnchor.m_121878_());
                    buf.m_130130_(s.farmRadius);
                    // Both sides cap the state name at 32 characters, and the two limits must stay
                    // equal.
                    buf.m_130072_(s.farmState, 32);
                },
                buf -> new Snapshot(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(),
                        buf.readBoolean() ? BlockPos.m_122022_(buf.readLong()) : null, buf.m_130242_(),
                        buf.m_130136_(32)));

        static Snapshot of(HumanoidMindEntity body) {
            MindFarmWorkArea area = body.getFarmWorkArea();
            // Without a work area the anchor is null and the radius 0, which the codec sends as a
            // false flag with no anchor.
            return new Snapshot(body.m_19879_(), body.m_20148_(), body.getPrimaryBehavior().networkId(),
                    area == null ? null : area.anchor(), area == null ? 0 : area.radius(),
                    body.getFarmStatus().name());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) sendSnapshot(player, r.entityId());
        }));
        registrar.playToServer(SetPrimary.TYPE, SetPrimary.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // An unknown behaviorId gives an empty Optional, and then nothing is switched.
            MindPrimaryBehavior.fromNetworkId(r.behaviorId())
                    .ifPresent(behavior -> MindPrimaryBehaviorService.switchAuthorized(player, r.entityId(), behavior));
            // A snapshot goes out even when nothing switched, so the screen shows the body's
            // actual behavior after an unknown id or a switch that did not take.
            sendSnapshot(player, r.entityId());
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (snapshot, context) -> context.enqueueWork(() -> CLIENT.put(snapshot.entityId(), snapshot)));
    }

    /** Only a player who may command the body learns its state. */
    private static void sendSnapshot(ServerPlayer player, int entityId) {
        HumanoidMindEntity body = MindPrimaryBehaviorService.authorizedBody(player, entityId);
        // When authorizedBody returns null nothing is sent, and the client keeps whatever snapshot
        // it had before.
        if (body != null) PacketDistributor.sendToPlayer(player, Snapshot.of(body));
    }

    /** Client: the latest snapshot for this entity id, or null. */
    public static Snapshot clientSnapshot(int entityId) {
        // Keyed by entity network id, not by the body UUID that the snapshot also carries.
        return CLIENT.get(entityId);
    }
}
