/*
 * Carries the token usage view between client and server. The client calls beginClientRequest,
 * sends a Request with that id, and the server answers with a Snapshot. An operator gets the full
 * ledger and the mind labels; anyone else gets an empty snapshot with authorized=false. On the
 * client, a Snapshot is stored in the shared static field only if its id matches the latest
 * pending request, and the screen reads it through clientSnapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Token 用量界面的网络包。只有 OP 能看到服务器的 TokenUsageLedger；其他玩家得到 authorized=false 的空快照。
 * 客户端只收下对最近一次请求的回复。
 */
public final class TokenUsagePayloads {
    /**
     * Starts at zero, so the first issued id is 1.
     */
    private static final AtomicLong CLIENT_REQUESTS = new AtomicLong();
    /**
     * -1 is never issued as an id, so no reply can be accepted before the first request.
     */
    private static volatile long pendingRequest = -1L;
    private static volatile Snapshot clientSnapshot;

    private TokenUsagePayloads() {
    }

    public record Request(long requestId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> buf.writeLong(r.requestId), buf -> new Request(buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** entries oldest first, as the ledger keeps them; minds names every mind the entries may refer to. */
    public record Snapshot(long requestId, boolean authorized, List<TokenUsageLedger.Entry> entries,
                           List<TokenUsageLedger.MindLabel> minds) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::read);

        public Snapshot {
            // The lists are copied into immutable ones; List.copyOf throws on a null list or null
            // elements.
            entries = List.copyOf(entries);
            minds = List.copyOf(minds);
        }

        /**
         * The field order here must match read exactly, since the buffer carries no field names.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeLong(requestId);
            buf.writeBoolean(authorized);
            buf.m_130130_(entries.size());
            for (TokenUsageLedger.Entry entry : entries) {
                buf.writeLong(entry.epochMillis());
                // A presence flag precedes the optional mind UUID, so a null mind costs one byte.
                buf.writeBoolean(entry.mindId() != null);
                if (entry.mindId() != null) buf.m_130077_(entry.mindId());
                // The route is sent by ordinal, so both sides need the same AIRequestRoute
                // constant order.
                buf.m_130130_(entry.route().ordinal());
                // A null model is written as "" and so reads back as "", not null.
                buf.m_130070_(entry.model() == null ? "" : entry.model());
                buf.writeLong(entry.input());
                buf.writeLong(entry.output());
                buf.writeLong(entry.cacheHit());
                buf.writeLong(entry.cacheMiss());
                buf.writeBoolean(entry.complete());
            }
            buf.m_130130_(minds.size());
            for (TokenUsageLedger.MindLabel mind : minds) {
                buf.m_130077_(mind.id());
                buf.m_130070_(mind.name() == null ? "" : mind.name());
            }
        }

        private static Snapshot read(FriendlyByteBuf buf) {
            long requestId = buf.readLong();
            boolean authorized = buf.readBoolean();
            // A count above MAX_ENTRIES or below zero aborts decoding instead of allocating a huge
            // list.
            int count = count(buf, TokenUsageLedger.MAX_ENTRIES);
            List<TokenUsageLedger.Entry> entries = new ArrayList<>(count);
            AIRequestRoute[] routes = AIRequestRoute.values();
            for (int i = 0; i < count; i++) {
                long millis = buf.readLong();
                UUID mindId = buf.readBoolean() ? buf.m_130259_() : null;
                int route = buf.m_130242_();
                if (route < 0 || route >= routes.length) throw new IllegalStateException("Unknown route " + route);
                // Java evaluates the arguments left to right, so model, input, output, cacheHit,
                // cacheMiss and complete are read in the order write put them.
                entries.add(new TokenUsageLedger.Entry(millis, mindId, routes[route], buf.m_130277_(), buf.readLong(),
                        buf.readLong(), buf.readLong(), buf.readLong(), buf.readBoolean()));
            }
            int mindCount = count(buf, 4096);
            List<TokenUsageLedger.MindLabel> minds = new ArrayList<>(mindCount);
            for (int i = 0; i < mindCount; i++) minds.add(new TokenUsageLedger.MindLabel(buf.m_130259_(), buf.m_130277_()));
            return new Snapshot(requestId, authorized, entries, minds);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // A request whose sender is not a ServerPlayer gets no reply at all.
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            PacketDistributor.sendToPlayer(player, MindAIProfilePermissionService.canManagePermissions(player)
                    ? new Snapshot(r.requestId(), true, TokenUsageLedger.entries(), minds(player.f_8924_.m_129783_()))
                    : new Snapshot(r.requestId(), false, List.of(), List.of()));
        }));
        // A late reply is dropped. If request 1 is answered after request 2 began, pendingRequest
        // is 2, so snapshot 1 is discarded.
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC, (snapshot, context) -> context.enqueueWork(() -> {
            // Only the reply to the latest request is kept.
            if (snapshot.requestId() == pendingRequest) clientSnapshot = snapshot;
        }));
    }

    /** Known and archived minds, plus any mind the ledger names, sorted by name. */
    private static List<TokenUsageLedger.MindLabel> minds(ServerLevel overworld) {
        HiveWorldData hive = HiveWorldData.get(overworld);
        // A LinkedHashSet removes duplicates when a mind is known, archived and named by the
        // ledger at once.
        Set<UUID> ids = new LinkedHashSet<>(hive.getKnownMindIds());
        ids.addAll(MultiMindWorldData.get(overworld).getArchivedMindIds());
        for (TokenUsageLedger.Entry entry : TokenUsageLedger.entries()) {
            if (entry.mindId() != null) ids.add(entry.mindId());
        }
        List<TokenUsageLedger.MindLabel> labels = new ArrayList<>();
        for (UUID id : ids) labels.add(new TokenUsageLedger.MindLabel(id, hive.getMindName(id)));
        // Labels are sorted by name, ignoring case; equal names fall back to the UUID string,
        // which keeps the order stable.
        labels.sort(Comparator.comparing(TokenUsageLedger.MindLabel::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(label -> label.id().toString()));
        return labels;
    }

    private static int count(FriendlyByteBuf buf, int max) {
        int count = buf.m_130242_();
        // For the mind list with max 4096, a count of 5000 throws here.
        if (count < 0 || count > max) throw new IllegalStateException("Bad token usage count " + count);
        return count;
    }

    /** Client: starts a new request and returns its id; only its reply will be kept. */
    public static long beginClientRequest() {
        long id = CLIENT_REQUESTS.incrementAndGet();
        // The counter is incremented before pendingRequest is set, so every call yields a fresh id
        // that supersedes all earlier replies.
        pendingRequest = id;
        return id;
    }

    /** Client: the reply to the latest request, or null while none has arrived. */
    public static Snapshot clientSnapshot() {
        return clientSnapshot;
    }

    public static void clearClientSnapshot() {
        // pendingRequest is not reset here, so a reply to the still-pending request can fill the
        // snapshot again.
        clientSnapshot = null;
    }
}
