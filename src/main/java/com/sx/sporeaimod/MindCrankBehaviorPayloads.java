/*
 * Carries the crank screen's traffic: the client sends Request, Start or Stop with a body's entity
 * id, and the server answers each one with a Snapshot that the client stores in
 * MindCrankBehaviorClientState. Every server handler first resolves the body through
 * MindPrimaryBehaviorService.authorizedBody, and sendSnapshot replies only when that yields a
 * body. Start is handed to a Workgroups implementation taken from the kinetics integration. When
 * there is none, the reply is a locally built UNAVAILABLE snapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 摇柄行为的网络包。真正的 Create 手摇曲柄工作组属于 Create 一侧（MindNutrientPower.Factory 的实现，
 * 同时实现 Workgroups）；没有它时快照状态为 UNAVAILABLE，开始请求不会生效，停止请求总是让她停下。
 * 只有有权指挥该心智娘的玩家能看到和操作（MindPrimaryBehaviorService.authorizedBody）。
 */
public final class MindCrankBehaviorPayloads {
    /**
     * The encoder writes at most this many member positions and drops the rest, and the decoder
     * rejects a count above it or below zero; for example, 20 members reach the client as the
     * first 16.
     */
    private static final int MAX_MEMBERS = 16;

    private MindCrankBehaviorPayloads() {
    }

    /** The crank side of the Create integration. */
    public interface Workgroups {
        /** The body's crank workgroup as the behaviour screen shows it. */
        Snapshot snapshot(ServerPlayer player, HumanoidMindEntity body);

        /** Assigns the crank at primaryPos (turned backwards or not) to the body; false when it cannot work it. */
        boolean start(ServerPlayer player, HumanoidMindEntity body, BlockPos primaryPos, boolean backwards);
    }

    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "crank_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.m_130130_(r.entityId), buf -> new Request(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Start(int entityId, BlockPos primaryPos, boolean backwards) implements CustomPacketPayload {
        public static final Type<Start> TYPE = new Type<>(new ResourceLocation("spore_ai", "crank_start"));
        /**
         * The fields are written as entity id, packed primary position and backwards flag, and
         * read back in that order. primaryPos has no presence flag, so it must not be null when
         * encoding.
         */
        public static final StreamCodec<FriendlyByteBuf, Start> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    buf.m_130130_(r.entityId);
                    buf.writeLong(r.primaryPos.m_121878_());
                    buf.writeBoolean(r.backwards);
                },
                buf -> new Start(buf.m_130242_(), BlockPos.m_122022_(buf.readLong()), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Stop(int entityId) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = new Type<>(new ResourceLocation("spore_ai", "crank_stop"));
        public static final StreamCodec<FriendlyByteBuf, Stop> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.m_130130_(r.entityId), buf -> new Stop(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * state: AVAILABLE, WORKING, INSUFFICIENT_CAPACITY or another reason she cannot work (UNAVAILABLE
     * without the Create integration). Positions are null when unknown; capacities NaN when unknown.
     */
    public record Snapshot(int entityId, UUID bodyUuid, String mindName, String state, BlockPos primaryPos,
                           BlockPos operatingPos, List<BlockPos> members, int configuredMaximum,
                           double requiredCapacitySU, double currentCapacitySU, boolean backwards)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "crank_snapshot"));
        /**
         * The field order on the wire must match exactly between the writer and the reader below,
         * so a new field goes into both at the same place.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = CustomPacketPayload.codec(
                (s, buf) -> {
                    buf.m_130130_(s.entityId);
                    buf.m_130077_(s.bodyUuid);
                    buf.m_130070_(s.mindName);
                    // The state string is limited to 64 characters both when it is written and
                    // when it is read back.
                    buf.m_130072_(s.state, 64);
                    writePos(buf, s.primaryPos);
                    writePos(buf, s.operatingPos);
                    int count = Math.min(MAX_MEMBERS, s.members.size());
                    buf.m_130130_(count);
                    for (int i = 0; i < count; i++) buf.writeLong(s.members.get(i).m_121878_());
                    buf.m_130130_(s.configuredMaximum);
                    buf.writeDouble(s.requiredCapacitySU);
                    buf.writeDouble(s.currentCapacitySU);
                    buf.writeBoolean(s.backwards);
                },
                buf -> {
                    int entityId = buf.m_130242_();
                    UUID bodyUuid = buf.m_130259_();
                    String mindName = buf.m_130277_();
                    String state = buf.m_130136_(64);
                    BlockPos primary = readPos(buf);
                    BlockPos operating = readPos(buf);
                    int count = buf.m_130242_();
                    if (count < 0 || count > MAX_MEMBERS) throw new IllegalStateException("Too many crank members: " + count);
                    List<BlockPos> members = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) members.add(BlockPos.m_122022_(buf.readLong()));
                    return new Snapshot(entityId, bodyUuid, mindName, state, primary, operating, members,
                            buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readBoolean());
                });

        /**
         * Decoded and locally built snapshots are normalized alike: a null name becomes empty, a
         * null or blank state becomes UNAVAILABLE, and members is copied into an unmodifiable
         * list, which List.copyOf refuses for a null list or null entries.
         */
        public Snapshot {
            mindName = mindName == null ? "" : mindName;
            state = state == null || state.isBlank() ? "UNAVAILABLE" : state;
            members = List.copyOf(members);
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
        registrar.playToServer(Start.TYPE, Start.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            HumanoidMindEntity body = MindPrimaryBehaviorService.authorizedBody(player, r.entityId());
            // All four conditions must hold. The && chain stops before start is called when the
            // body is unauthorized, not in CRANK behaviour or already working, and the working
            // flag is set only after start reports success.
            if (body != null && body.getPrimaryBehavior() == MindPrimaryBehavior.CRANK && !body.isCrankWorking()
                    && workgroups().map(w -> w.start(player, body, r.primaryPos(), r.backwards())).orElse(false)) {
                body.setCrankWorking(true);
            }
            // The reply goes out whether or not start succeeded, so the screen always sees the
            // resulting state.
            sendSnapshot(player, r.entityId());
        }));
        registrar.playToServer(Stop.TYPE, Stop.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            HumanoidMindEntity body = MindPrimaryBehaviorService.authorizedBody(player, r.entityId());
            // Stopping needs no workgroup, so it clears the flag even when the kinetics
            // integration is absent.
            if (body != null) body.setCrankWorking(false);
            sendSnapshot(player, r.entityId());
        }));
        // On the client the snapshot is only stored, and the screen reads it later by entity id.
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (snapshot, context) -> context.enqueueWork(() -> MindCrankBehaviorClientState.put(snapshot)));
    }

    private static void sendSnapshot(ServerPlayer player, int entityId) {
        HumanoidMindEntity body = MindPrimaryBehaviorService.authorizedBody(player, entityId);
        // Unauthorized players get no reply at all, not even an UNAVAILABLE snapshot.
        if (body == null) return;
        Snapshot snapshot = workgroups().map(w -> w.snapshot(player, body)).orElse(null);
        // A missing integration and an integration that returns null both fall back to
        // UNAVAILABLE, with no positions, no members, the configured hand-crank maximum, NaN
        // capacities and the forward direction.
        if (snapshot == null) {
            snapshot = new Snapshot(entityId, body.m_20148_(), mindName(player, body), "UNAVAILABLE", null, null,
                    List.of(), HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get(), Double.NaN, Double.NaN, false);
        }
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    public static String mindName(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = MindIdentityManager.peekMindId(body);
        // A body without a mind id shows its own entity name; otherwise the name comes from the
        // overworld's hive data, and a null result there becomes empty in the Snapshot
        // constructor.
        return mindId == null ? body.m_7755_().getString()
                : HiveWorldData.get(player.f_8924_.m_129783_()).getMindName(mindId);
    }

    private static Optional<Workgroups> workgroups() {
        // An integration that exists but does not also implement Workgroups counts as absent.
        return MindDriveBindingPayloads.kinetics().filter(Workgroups.class::isInstance).map(Workgroups.class::cast);
    }

    private static void writePos(FriendlyByteBuf buf, BlockPos pos) {
        // A presence flag precedes the packed long so that null positions survive the round trip,
        // and readPos reads the flag first to match.
        buf.writeBoolean(pos != null);
        if (pos != null) buf.writeLong(pos.m_121878_());
    }

    private static BlockPos readPos(FriendlyByteBuf buf) {
        return buf.readBoolean() ? BlockPos.m_122022_(buf.readLong()) : null;
    }
}
