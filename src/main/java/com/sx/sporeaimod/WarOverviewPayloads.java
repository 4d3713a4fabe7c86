/*
 * Carries the war overview between client and server. A Request from the client is answered only
 * when the player may view the mind; build assembles the reply, and the client caches each
 * Snapshot by mind id. build sorts the mind's campaigns, picks the one to show, takes its lines
 * from WarOverviewLine.build and its tracking targets from WarOverviewTrackingRules. Every list is
 * capped at MAX_ENTRIES on write and rejected above it on read. Nullable UUIDs travel as a
 * presence flag followed by the value.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 战况总览的网络包：客户端请求某个心智（及可选的战役）的战况，服务端从 MultiMindWorldData 的战役、前线、
 * 节点、分队、战果和投降提议拼出 WarOverviewLine 与可追踪目标，客户端按心智 ID 缓存最新快照。
 */
public final class WarOverviewPayloads {
    /**
     * Upper bound for each list in a snapshot. writeList truncates past it while readList throws,
     * so both ends must use the same value.
     */
    private static final int MAX_ENTRIES = 512;
    /** Client: the latest snapshot per mind. */
    private static final Map<UUID, Snapshot> CLIENT = new ConcurrentHashMap<>();

    private WarOverviewPayloads() {
    }

    /** campaignId null: the mind's first campaign. */
    public record Request(UUID mindId, UUID campaignId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "war_overview_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    // mindId is written without a presence flag, so it must be non-null when sent.
                    // campaignId may be null and goes through writeId; the read lambda consumes
                    // the two in this same order.
                    buf.m_130077_(r.mindId);
                    writeId(buf, r.campaignId);
                },
                buf -> new Request(buf.m_130259_(), readId(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CampaignChoice(UUID campaignId, UUID opponentMindId, String opponentName) {
    }

    /**
     * requestedCampaignId echoes the request; campaignId is the campaign shown (null when the mind is at
     * war with nobody, and lines are then empty).
     */
    public record Snapshot(UUID mindId, UUID requestedCampaignId, UUID campaignId, List<CampaignChoice> campaignChoices,
                           List<WarOverviewLine> lines, List<WarOverviewTrackingRules.Selectable> trackingTargets)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "war_overview_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::read);

        /**
         * List.copyOf makes the three lists immutable and throws on a null list or a null element,
         * so a snapshot never holds nulls in its lists.
         */
        public Snapshot {
            campaignChoices = List.copyOf(campaignChoices);
            lines = List.copyOf(lines);
            trackingTargets = List.copyOf(trackingTargets);
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130077_(mindId);
            writeId(buf, requestedCampaignId);
            writeId(buf, campaignId);
            // A null opponent name goes out as an empty string, so the client reads "" rather than
            // null.
            writeList(buf, campaignChoices, (choice, out) -> {
                out.m_130077_(choice.campaignId());
                writeId(out, choice.opponentMindId());
                out.m_130070_(choice.opponentName() == null ? "" : choice.opponentName());
            });
            writeList(buf, lines, (line, out) -> {
                out.m_130070_(line.key());
                writeList(out, line.args(), (arg, argOut) -> {
                    // Each arg is sent as a flag plus one string. True means the string is a
                    // translation key, and a key takes precedence over raw text. False means raw
                    // text, where a null raw value is sent as "".
                    argOut.writeBoolean(arg.translatableKey() != null);
                    argOut.m_130070_(arg.translatableKey() != null ? arg.translatableKey()
                            : arg.raw() == null ? "" : arg.raw());
                });
            });
            // The field order here must match the Selectable constructor order used in read:
            // isFront, frontId, nodeId, dimension, x, y, z. A null dimension arrives as "".
            writeList(buf, trackingTargets, (target, out) -> {
                out.writeBoolean(target.isFront());
                writeId(out, target.frontId());
                writeId(out, target.nodeId());
                out.m_130070_(target.dimension() == null ? "" : target.dimension());
                out.writeDouble(target.x());
                out.writeDouble(target.y());
                out.writeDouble(target.z());
            });
        }

        /**
         * Reads in exactly the order write produces; any mismatch would shift every later field.
         */
        private static Snapshot read(FriendlyByteBuf buf) {
            UUID mindId = buf.m_130259_();
            UUID requested = readId(buf);
            UUID campaign = readId(buf);
            List<CampaignChoice> choices = readList(buf, in -> new CampaignChoice(in.m_130259_(), readId(in), in.m_130277_()));
            List<WarOverviewLine> lines = readList(buf, in -> new WarOverviewLine(in.m_130277_(), readList(in,
                    argIn -> argIn.readBoolean() ? WarOverviewLine.Arg.translatable(argIn.m_130277_())
                            : WarOverviewLine.Arg.raw(argIn.m_130277_()))));
            List<WarOverviewTrackingRules.Selectable> targets = readList(buf, in -> new WarOverviewTrackingRules.Selectable(
                    in.readBoolean(), readId(in), readId(in), in.m_130277_(), in.readDouble(), in.readDouble(), in.readDouble()));
            return new Snapshot(mindId, requested, campaign, choices, lines, targets);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // The reply is built in enqueued work. It is dropped without any answer unless the sender
        // is a server player who names a mind and passes the view check. The reply is built from
        // the overworld.
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && r.mindId() != null
                    && MindAIProfilePermissionService.canView(player, r.mindId())) {
                PacketDistributor.sendToPlayer(player, build(player.f_8924_.m_129783_(), r.mindId(), r.campaignId()));
            }
        }));
        // The client only stores the snapshot; screens read it later through clientSnapshot.
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (snapshot, context) -> context.enqueueWork(() -> CLIENT.put(snapshot.mindId(), snapshot)));
    }

    /** The overview of mindId's campaign requestedCampaignId, or of its first campaign when that is not one of its own. */
    static Snapshot build(ServerLevel overworld, UUID mindId, UUID requestedCampaignId) {
        MultiMindWorldData state = MultiMindWorldData.get(overworld);
        HiveWorldData hive = HiveWorldData.get(overworld);
        Function<UUID, String> names = hive::getMindName;
        List<WarCampaignRecord> campaigns = new ArrayList<>();
        // Only campaigns in which this mind takes part are kept.
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign.involves(mindId)) campaigns.add(campaign);
        }
        // Sorting by start tick, with ties broken by the campaign id string, keeps both the choice
        // list and the default campaign stable between requests.
        campaigns.sort(Comparator.comparingLong(WarCampaignRecord::startedTick)
                .thenComparing(campaign -> campaign.campaignId().toString()));
        List<CampaignChoice> choices = new ArrayList<>();
        // The earliest campaign is the default; the loop replaces it only if requestedCampaignId
        // matches one of this mind's campaigns. Example: campaigns started at ticks 100 and 40
        // with a null or foreign request show the one started at 40.
        WarCampaignRecord shown = campaigns.isEmpty() ? null : campaigns.get(0);
        for (WarCampaignRecord campaign : campaigns) {
            UUID opponent = campaign.opponentOf(mindId);
            // The opponent name comes from HiveWorldData. When the campaign gives no opponent for
            // this mind, the name is "".
            choices.add(new CampaignChoice(campaign.campaignId(), opponent, opponent == null ? "" : names.apply(opponent)));
            if (campaign.campaignId().equals(requestedCampaignId)) shown = campaign;
        }
        // If the mind has no campaign, the choices are empty too, and the snapshot still echoes
        // the request.
        if (shown == null) return new Snapshot(mindId, requestedCampaignId, null, choices, List.of(), List.of());
        long now = overworld.m_46467_();
        List<WarFrontRecord> fronts = state.getWarFronts();
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        // The relation state is taken between the mind and the shown campaign's opponent. The same
        // fronts and nodes lists feed both the lines and the tracking targets, so both reflect one
        // read of world data.
        List<WarOverviewLine> lines = WarOverviewLine.build(shown, mindId,
                MindConflictManager.relationState(overworld, mindId, shown.opponentOf(mindId)), names, fronts, nodes,
                state.getWarDetachments(), state.getWarOverviewOutcomes(), state.getSurrenderOffer(shown.campaignId()),
                WarTheaterConfig.snapshot().supplyLinkDistance(), now);
        return new Snapshot(mindId, requestedCampaignId, shown.campaignId(), choices, lines,
                WarOverviewTrackingRules.targets(fronts, nodes, shown, mindId));
    }

    /** Client: the latest snapshot for this mind, or null. */
    public static Snapshot clientSnapshot(UUID mindId) {
        // A null id returns null instead of querying the map.
        return mindId == null ? null : CLIENT.get(mindId);
    }

    /** Client: forgets every snapshot (on logout). */
    public static void clearClientSnapshots() {
        CLIENT.clear();
    }

    private interface Writer<T> {
        void write(T value, FriendlyByteBuf buf);
    }

    /**
     * Writes the capped count, then that many entries. With 600 values only the first 512 are
     * sent, and the count says 512, so the reader stays aligned.
     */
    private static <T> void writeList(FriendlyByteBuf buf, List<T> values, Writer<T> writer) {
        int count = Math.min(MAX_ENTRIES, values.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) writer.write(values.get(i), buf);
    }

    private static <T> List<T> readList(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> reader) {
        // Negative or oversized counts are rejected before the list is allocated, so a malformed
        // packet cannot ask for a huge list.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalStateException("Too many war overview entries: " + count);
        List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(reader.apply(buf));
        return out;
    }

    /**
     * A boolean comes first, and the UUID follows only when it is present; readId mirrors this.
     */
    private static void writeId(FriendlyByteBuf buf, UUID id) {
        buf.writeBoolean(id != null);
        if (id != null) buf.m_130077_(id);
    }

    private static UUID readId(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }
}
