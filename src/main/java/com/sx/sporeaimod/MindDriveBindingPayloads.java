/*
 * Carries the requests and replies of the drive-binding screen between client and server. The
 * client sends one of four requests, each carrying a drive position and, for a bind, a mind. On
 * the server each handler looks up the Create integration once and, if it also implements Drives,
 * lets it answer. The answer, or a substituted UNAVAILABLE snapshot, goes back to the asking
 * player as a Snapshot, which the client hands to MindDriveBindingScreen.receive. Each record's
 * codec writes and reads its fields in the same order, and optional UUIDs share one
 * flag-then-value encoding.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.kinetics.MindNutrientPower;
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
import net.minecraftforge.fml.ModList;

/**
 * 共鸣驱动器绑定界面的网络包。驱动器方块属于 Create 一侧（MindNutrientPower.Factory 的实现），
 * 它同时实现 Drives 来处理这些请求；没有 Create 时每个请求都得到 UNAVAILABLE 快照。
 * 带 openScreen 的快照打开界面，其余只更新同一驱动器的已开界面（MindDriveBindingScreen.receive）。
 */
public final class MindDriveBindingPayloads {
    /**
     * Cap on candidates per snapshot: the writer sends at most this many, and the reader refuses
     * any larger or negative count, so a bad count cannot make it allocate a huge list.
     */
    private static final int MAX_CANDIDATES = 256;
    /**
     * Cached result of kinetics(); null means not looked up yet, and it is only read or written
     * inside that synchronized method.
     */
    private static Optional<MindNutrientPower.Factory> kinetics;

    private MindDriveBindingPayloads() {
    }

    /** The drive side of the Create integration; each call returns the drive's state with its result, or null when no drive is at pos. */
    public interface Drives {
        Snapshot refresh(ServerPlayer player, BlockPos pos);

        Snapshot toggleDirection(ServerPlayer player, BlockPos pos);

        /**
         * Reached only with a non-null mindId; the bind handler replies UNAVAILABLE itself for a
         * null one.
         */
        Snapshot bind(ServerPlayer player, BlockPos pos, UUID mindId);

        Snapshot unbind(ServerPlayer player, BlockPos pos);
    }

    public record Candidate(UUID mindId, String displayName) {
    }

    /** Server -> client. boundMindId is null when unbound; result is SUCCESS or an error code. */
    public record Snapshot(BlockPos drivePos, UUID boundMindId, boolean reversed, String result, boolean openScreen,
                           List<Candidate> candidates) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_drive_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = CustomPacketPayload.codec(
                (s, buf) -> {
                    // Field order here must match the reader below: the position as one long, the
                    // optional bound mind, the direction flag, the result with the same limit of
                    // 64 on both sides, openScreen, then the count and the candidate pairs.
                    buf.writeLong(s.drivePos.m_121878_());
                    writeOptionalUuid(buf, s.boundMindId);
                    buf.writeBoolean(s.reversed);
                    buf.m_130072_(s.result, 64);
                    buf.writeBoolean(s.openScreen);
                    // Candidates beyond MAX_CANDIDATES are dropped from the packet without notice;
                    // a list of 300 arrives with only its first 256.
                    int count = Math.min(MAX_CANDIDATES, s.candidates.size());
                    buf.m_130130_(count);
                    for (int i = 0; i < count; i++) {
                        buf.m_130077_(s.candidates.get(i).mindId());
                        buf.m_130070_(s.candidates.get(i).displayName());
                    }
                },
                buf -> {
                    BlockPos pos = BlockPos.m_122022_(buf.readLong());
                    UUID bound = readOptionalUuid(buf);
                    boolean reversed = buf.readBoolean();
                    String result = buf.m_130136_(64);
                    boolean open = buf.readBoolean();
                    int count = buf.m_130242_();
                    if (count < 0 || count > MAX_CANDIDATES) throw new IllegalStateException("Too many candidates: " + count);
                    List<Candidate> candidates = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) candidates.add(new Candidate(buf.m_130259_(), buf.m_130277_()));
                    return new Snapshot(pos, bound, reversed, result, open, candidates);
                });

        public Snapshot {
            // A null or blank result becomes UNAVAILABLE, so the client always gets a code to
            // show. Candidates are copied into an unmodifiable list, and List.copyOf rejects a
            // null list or null entries.
            result = result == null || result.isBlank() ? "UNAVAILABLE" : result;
            candidates = List.copyOf(candidates);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RefreshRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<RefreshRequest> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_drive_refresh"));
        public static final StreamCodec<FriendlyByteBuf, RefreshRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.writeLong(r.drivePos.m_121878_()), buf -> new RefreshRequest(BlockPos.m_122022_(buf.readLong())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ToggleDirectionRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<ToggleDirectionRequest> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "mind_drive_direction"));
        public static final StreamCodec<FriendlyByteBuf, ToggleDirectionRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.writeLong(r.drivePos.m_121878_()),
                buf -> new ToggleDirectionRequest(BlockPos.m_122022_(buf.readLong())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record BindRequest(BlockPos drivePos, UUID mindId) implements CustomPacketPayload {
        public static final Type<BindRequest> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_drive_bind"));
        public static final StreamCodec<FriendlyByteBuf, BindRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    buf.writeLong(r.drivePos.m_121878_());
                    // A null mindId is encoded as absent rather than failing, and decodes back to
                    // null for the handler to refuse.
                    writeOptionalUuid(buf, r.mindId);
                },
                buf -> new BindRequest(BlockPos.m_122022_(buf.readLong()), readOptionalUuid(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record UnbindRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<UnbindRequest> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_drive_unbind"));
        public static final StreamCodec<FriendlyByteBuf, UnbindRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.writeLong(r.drivePos.m_121878_()), buf -> new UnbindRequest(BlockPos.m_122022_(buf.readLong())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // Each handler defers its work with enqueueWork and ignores senders that are not a
        // ServerPlayer; each accepted request ends in exactly one reply.
        registrar.playToServer(RefreshRequest.TYPE, RefreshRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                reply(player, r.drivePos(), drives().map(d -> d.refresh(player, r.drivePos())).orElse(null));
            }
        }));
        registrar.playToServer(ToggleDirectionRequest.TYPE, ToggleDirectionRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                reply(player, r.drivePos(), drives().map(d -> d.toggleDirection(player, r.drivePos())).orElse(null));
            }
        }));
        registrar.playToServer(BindRequest.TYPE, BindRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // A bind request without a mind never reaches the drive and gets the UNAVAILABLE
                // reply.
                reply(player, r.drivePos(), r.mindId() == null ? null
                        : drives().map(d -> d.bind(player, r.drivePos(), r.mindId())).orElse(null));
            }
        }));
        registrar.playToServer(UnbindRequest.TYPE, UnbindRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                reply(player, r.drivePos(), drives().map(d -> d.unbind(player, r.drivePos())).orElse(null));
            }
        }));
        // The client side also defers through enqueueWork before handing the snapshot to the
        // screen.
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (snapshot, context) -> context.enqueueWork(() -> MindDriveBindingScreen.receive(snapshot)));
    }

    /** A request no drive answered still gets a reply, so the open screen stops waiting. */
    private static void reply(ServerPlayer player, BlockPos pos, Snapshot snapshot) {
        // The substituted snapshot has openScreen false, no bound mind and no candidates.
        PacketDistributor.sendToPlayer(player, snapshot != null ? snapshot
                : new Snapshot(pos, null, false, "UNAVAILABLE", false, List.of()));
    }

    private static Optional<Drives> drives() {
        // If the loaded integration does not also implement Drives, this is empty and every
        // request is answered UNAVAILABLE.
        return kinetics().filter(Drives.class::isInstance).map(Drives.class::cast);
    }

    /** The Create integration, looked up once (empty without Create). */
    static synchronized Optional<MindNutrientPower.Factory> kinetics() {
        // The loader is told whether the create mod is present; synchronization keeps two threads
        // from both running the first lookup.
        if (kinetics == null) kinetics = CreateCompatLoader.load(ModList.get().isLoaded("create"));
        return kinetics;
    }

    private static void writeOptionalUuid(FriendlyByteBuf buf, UUID id) {
        // One boolean presence flag precedes the UUID, and readOptionalUuid below must stay its
        // exact mirror.
        buf.writeBoolean(id != null);
        if (id != null) buf.m_130077_(id);
    }

    private static UUID readOptionalUuid(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }
}
