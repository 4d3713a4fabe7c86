/*
 * Defines the seven network messages of the mind personality screen and how each is turned into
 * bytes and back. Two go from server to client (the full synced state and the outcome of a
 * change); the other five start with a mind UUID from the client, and the edit, reset, import and
 * dismiss requests also carry the revision the player saw. Each record has a write method and a
 * buffer constructor that must handle the same fields in the same order, joined by its
 * STREAM_CODEC under a spore_ai TYPE id. Shared helpers bound the trait list and turn null strings
 * into empty ones.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * 心智人格界面的网络包。处理器在 Sporeai.registerPayloads 里注册，经 MindPersonalityService 读写；
 * 客户端收到的快照和结果按心智 UUID 存进 SporeaiClient.ClientData。
 */
public final class MindPersonalityPayloads {
    /** More than the rules accept, so an over-long list still reaches the server and is refused there. */
    private static final int MAX_WIRE_TRAITS = 32;

    private MindPersonalityPayloads() {
    }

    /** Server -> client. replyColor is a HiveConfig.MindReplyColor name, or "" for the global colour. */
    public record SyncMindPersonalityPayload(String mindUuid, String mindName, String shortId, long revision,
                                             int yandere, int tsundere, int aloof, int gentle, int sharpTongue,
                                             int dominant, int fungalTone, List<MindPersonalityStyleTrait> styleTraits,
                                             String advancedScript, String replyColor, boolean archived,
                                             boolean editable,
                                             MindPersonalitySavedData.LegacyImportState legacyImportState,
                                             String affectionStage, String bodyStage, boolean humanForm)
            implements CustomPacketPayload {
        public static final Type<SyncMindPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "sync_mind_personality"));
        /**
         * Pairs write with the buffer constructor, so a field added to one must be added to the
         * other at the same position, or every later field is read wrongly.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindPersonalityPayload::write, SyncMindPersonalityPayload::new);

        /**
         * The trait list becomes an immutable copy; a null list fails here, at construction,
         * rather than later when writing.
         */
        public SyncMindPersonalityPayload {
            styleTraits = List.copyOf(styleTraits);
        }

        /**
         * Reads in exactly the order write sends: UUID (capped at 36), name, short id, revision,
         * the seven axes, traits, script, colour, archived, editable, legacy state, affection
         * stage, body stage and human form. Only the UUID carries an explicit cap in this packet.
         * An unrecognised legacy name becomes NONE instead of failing the packet.
         */
        public SyncMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130277_(), buf.m_130277_(), buf.readLong(),
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), readTraits(buf), buf.m_130277_(), buf.m_130277_(), buf.readBoolean(),
                    buf.readBoolean(), legacyState(buf.m_130277_()), buf.m_130277_(), buf.m_130277_(),
                    buf.readBoolean());
        }

        public void write(FriendlyByteBuf buf) {
            // Null strings go out as empty ones through text, so the reader never meets a missing
            // field; the 36 cap matches the reading side.
            buf.m_130072_(text(mindUuid), 36);
            buf.m_130070_(text(mindName));
            buf.m_130070_(text(shortId));
            buf.writeLong(revision);
            buf.writeInt(yandere);
            buf.writeInt(tsundere);
            buf.writeInt(aloof);
            buf.writeInt(gentle);
            buf.writeInt(sharpTongue);
            buf.writeInt(dominant);
            buf.writeInt(fungalTone);
            writeTraits(buf, styleTraits);
            buf.m_130070_(text(advancedScript));
            buf.m_130070_(text(replyColor));
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            // A null state is sent as the NONE name, so this writer always gives legacyState a
            // known name.
            buf.m_130070_(legacyImportState == null ? MindPersonalitySavedData.LegacyImportState.NONE.name()
                    : legacyImportState.name());
            buf.m_130070_(text(affectionStage));
            buf.m_130070_(text(bodyStage));
            buf.writeBoolean(humanForm);
        }

        /** Same rule as MindPersonalitySnapshot: only an editor may import or dismiss, and only while available. */
        public boolean legacyImportAvailable() {
            return editable && legacyImportState == MindPersonalitySavedData.LegacyImportState.AVAILABLE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client; reasonCode is a MindPersonalityMutationResult.Reason name. */
    public record MindPersonalityResultPayload(String mindUuid, boolean success, String reasonCode)
            implements CustomPacketPayload {
        public static final Type<MindPersonalityResultPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "mind_personality_result"));
        public static final StreamCodec<FriendlyByteBuf, MindPersonalityResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindPersonalityResultPayload::write, MindPersonalityResultPayload::new);

        /**
         * Only reasonCode is capped (64) on both sides; unlike the client-to-server packets,
         * mindUuid has no cap here.
         */
        public MindPersonalityResultPayload(FriendlyByteBuf buf) {
            this(buf.m_130277_(), buf.readBoolean(), buf.m_130136_(64));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130070_(text(mindUuid));
            buf.writeBoolean(success);
            buf.m_130072_(text(reasonCode), 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RequestMindPersonalityPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "request_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, RequestMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestMindPersonalityPayload::write, RequestMindPersonalityPayload::new);

        /**
         * The mind is named only by its UUID string, read and written with the same 36 cap.
         */
        public RequestMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: the whole personality as edited; replyColor "" keeps the global colour. */
    public record SetMindPersonalityPayload(String mindUuid, int yandere, int tsundere, int aloof, int gentle,
                                            int sharpTongue, int dominant, int fungalTone,
                                            List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                            String replyColor, long expectedRevision) implements CustomPacketPayload {
        public static final Type<SetMindPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "set_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindPersonalityPayload::write, SetMindPersonalityPayload::new);

        /**
         * Immutable copy, as in the sync payload.
         */
        public SetMindPersonalityPayload {
            styleTraits = List.copyOf(styleTraits);
        }

        /**
         * Client input is read with caps that match write: 36 for the UUID, 64 per trait name,
         * 1024 for the script and 32 for the colour name. The script cap is far above
         * MAX_ADVANCED_SCRIPT_LENGTH (160), so an over-long script is still decoded intact; the
         * 160 limit belongs to MindPersonalityCustomizationRules.
         */
        public SetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), readTraits(buf), buf.m_130136_(1024), buf.m_130136_(32),
                    buf.readLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
            buf.writeInt(yandere);
            buf.writeInt(tsundere);
            buf.writeInt(aloof);
            buf.writeInt(gentle);
            buf.writeInt(sharpTongue);
            buf.writeInt(dominant);
            buf.writeInt(fungalTone);
            writeTraits(buf, styleTraits);
            buf.m_130072_(text(advancedScript), 1024);
            buf.m_130072_(text(replyColor), 32);
            // The revision is the last field on both sides, after the colour.
            buf.writeLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ResetMindPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ResetMindPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "reset_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, ResetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ResetMindPersonalityPayload::write, ResetMindPersonalityPayload::new);

        /**
         * Reset, import and dismiss share this layout: a UUID capped at 36, then the expected
         * revision. The three differ only in their TYPE id.
         */
        public ResetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.readLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
            buf.writeLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ImportLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ImportLegacyPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "import_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, ImportLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ImportLegacyPersonalityPayload::write, ImportLegacyPersonalityPayload::new);

        public ImportLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.readLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
            buf.writeLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DismissLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<DismissLegacyPersonalityPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "dismiss_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, DismissLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(DismissLegacyPersonalityPayload::write, DismissLegacyPersonalityPayload::new);

        public DismissLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.readLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
            buf.writeLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Flattens a snapshot into the sync packet: the UUID becomes its string form, the profile is
     * split into its seven axes, and a null reply colour becomes an empty name, which the sync
     * record reads as the global colour.
     */
    public static SyncMindPersonalityPayload fromSnapshot(MindPersonalitySnapshot snapshot) {
        MindPersonalityProfile p = snapshot.profile();
        return new SyncMindPersonalityPayload(
                snapshot.mindId().toString(), snapshot.mindName(), snapshot.shortId(), snapshot.revision(),
                p.yandere(), p.tsundere(), p.aloof(), p.gentle(), p.sharpTongue(), p.dominant(), p.fungalTone(),
                snapshot.styleTraits(), snapshot.advancedScript(),
                snapshot.replyColor() == null ? "" : snapshot.replyColor().name(),
                snapshot.archived(), snapshot.editable(), snapshot.legacyImportState(),
                snapshot.affectionStage(), snapshot.bodyStage(), snapshot.humanForm());
    }

    private static List<MindPersonalityStyleTrait> readTraits(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // A negative count or one above 32 fails decoding before any list is sized, so a forged
        // count cannot set the ArrayList capacity.
        if (count < 0 || count > MAX_WIRE_TRAITS) throw new IllegalStateException("Too many style traits: " + count);
        List<MindPersonalityStyleTrait> traits = new ArrayList<>(count);
        // The strength is read as a plain int with no range check in this method.
        for (int i = 0; i < count; i++) traits.add(new MindPersonalityStyleTrait(buf.m_130136_(64), buf.readInt()));
        return traits;
    }

    private static void writeTraits(FriendlyByteBuf buf, List<MindPersonalityStyleTrait> traits) {
        // A list longer than 32 is sent as its first 32 only. The count written equals the number
        // of entries that follow, so the reader stays aligned.
        int count = Math.min(MAX_WIRE_TRAITS, traits.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            MindPersonalityStyleTrait trait = traits.get(i);
            String name = text(trait.name());
            // Names over 64 characters are cut to fit the 64 the reader accepts; for example, a
            // 70-character name goes out as its first 64.
            buf.m_130072_(name.length() > 64 ? name.substring(0, 64) : name, 64);
            buf.writeInt(trait.strength());
        }
    }

    /**
     * Maps an unknown state name to NONE rather than throwing, so a mismatched name cannot break
     * decoding of the sync packet.
     */
    private static MindPersonalitySavedData.LegacyImportState legacyState(String name) {
        try {
            return MindPersonalitySavedData.LegacyImportState.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return MindPersonalitySavedData.LegacyImportState.NONE;
        }
    }

    /**
     * Null becomes empty, so every string field can be written and arrives as an empty string
     * rather than null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
