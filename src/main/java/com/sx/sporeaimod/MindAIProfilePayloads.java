/*
 * Defines the wire records for reading and changing one mind's AI profile selection: the client
 * asks with RequestMindAIProfilePayload or SetMindAIProfilePayload, and the server answers with
 * SyncMindAIProfilePayload and MindAIProfileResultPayload. Each record writes its fields in a
 * fixed order, and its FriendlyByteBuf constructor reads them back in that same order, with the
 * same numeric limit on each paired string call. fromSnapshot turns a server-side
 * MindAIProfileSnapshot into the sync record. The helpers text and readList keep nulls off the
 * wire and bound both option lists.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * 心智 AI 档案（Provider / Request Profile 选择）的网络包。处理器在 Sporeai.registerPayloads 里注册；
 * 客户端收到的快照和结果按心智 UUID 存进 SporeaiClient.ClientData。API Key 不会出现在这里。
 */
public final class MindAIProfilePayloads {
    /**
     * Shared cap for both option lists: write sends at most this many entries and readList refuses
     * a larger count. With 300 provider options, the count written is 256 and only the first 256
     * in list order arrive.
     */
    private static final int MAX_OPTIONS = 256;

    private MindAIProfilePayloads() {
    }

    public record ProviderOption(String profileId, String displayName, String publicModelName) {
        static ProviderOption read(FriendlyByteBuf buf) {
            // Reads in the order write emits: the id under the 64 limit, then the display name,
            // then the public model name. Swapping any two would misassign every later field.
            return new ProviderOption(buf.m_130136_(64), buf.m_130277_(), buf.m_130277_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(profileId), 64);
            buf.m_130070_(text(displayName));
            buf.m_130070_(text(publicModelName));
        }
    }

    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
        static RequestOption read(FriendlyByteBuf buf) {
            // Same layout as ProviderOption except that the last field is a raw int, so a cap of
            // 4096 crosses as four bytes rather than as a string.
            return new RequestOption(buf.m_130136_(64), buf.m_130277_(), buf.readInt());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(profileId), 64);
            buf.m_130070_(text(displayName));
            buf.writeInt(maxOutputTokensCap);
        }
    }

    /** Server -> client: what the player may see of one mind's selection. */
    public record SyncMindAIProfilePayload(String mindUuid, String mindName, long revision,
                                           String providerProfileId, String requestProfileId,
                                           String providerDisplayName, String providerPublicModelName,
                                           String requestDisplayName, boolean archived, boolean editable,
                                           String permissionMode, List<ProviderOption> providerOptions,
                                           List<RequestOption> requestOptions) implements CustomPacketPayload {
        public static final Type<SyncMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "sync_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindAIProfilePayload::write, SyncMindAIProfilePayload::new);

        /**
         * List.copyOf leaves both lists unmodifiable and throws NullPointerException for a null
         * list or a null element, so callers must pass lists, empty ones included.
         */
        public SyncMindAIProfilePayload {
            providerOptions = List.copyOf(providerOptions);
            requestOptions = List.copyOf(requestOptions);
        }

        public SyncMindAIProfilePayload(FriendlyByteBuf buf) {
            // Argument order mirrors write below field for field. The two trailing lists are read
            // with readList, so an out-of-range count aborts decoding with IllegalStateException.
            this(buf.m_130136_(36), buf.m_130277_(), buf.readLong(), buf.m_130136_(64), buf.m_130136_(64),
                    buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130136_(32), readList(buf, ProviderOption::read), readList(buf, RequestOption::read));
        }

        public void write(FriendlyByteBuf buf) {
            // Every string goes through text, so a null field is sent as an empty string and
            // arrives on the client as "" rather than null.
            buf.m_130072_(text(mindUuid), 36);
            buf.m_130070_(text(mindName));
            buf.writeLong(revision);
            buf.m_130072_(text(providerProfileId), 64);
            buf.m_130072_(text(requestProfileId), 64);
            buf.m_130070_(text(providerDisplayName));
            buf.m_130070_(text(providerPublicModelName));
            buf.m_130070_(text(requestDisplayName));
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            buf.m_130072_(text(permissionMode), 32);
            // The count written is clamped with the same MAX_OPTIONS as the stream limit below, so
            // the announced count always equals the number of entries that follow.
            buf.m_130130_(Math.min(MAX_OPTIONS, providerOptions.size()));
            providerOptions.stream().limit(MAX_OPTIONS).forEach(option -> option.write(buf));
            buf.m_130130_(Math.min(MAX_OPTIONS, requestOptions.size()));
            requestOptions.stream().limit(MAX_OPTIONS).forEach(option -> option.write(buf));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: the outcome of a request or change; reasonCode is a MindAIProfileMutationResult.Reason name. */
    public record MindAIProfileResultPayload(String mindUuid, boolean success, String reasonCode)
            implements CustomPacketPayload {
        public static final Type<MindAIProfileResultPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "mind_ai_profile_result"));
        public static final StreamCodec<FriendlyByteBuf, MindAIProfileResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindAIProfileResultPayload::write, MindAIProfileResultPayload::new);

        public MindAIProfileResultPayload(FriendlyByteBuf buf) {
            // Reads mindUuid, success and reasonCode in write's order; the reasonCode limit of 64
            // matches its writer.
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

    /** Client -> server: send me this mind's selection. */
    public record RequestMindAIProfilePayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "request_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, RequestMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestMindAIProfilePayload::write, RequestMindAIProfilePayload::new);

        public RequestMindAIProfilePayload(FriendlyByteBuf buf) {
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

    /** Client -> server: select these profiles (blank = inherit) if the mind is still at expectedRevision. */
    public record SetMindAIProfilePayload(String mindUuid, String providerProfileId, String requestProfileId,
                                          long expectedRevision) implements CustomPacketPayload {
        public static final Type<SetMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "set_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SetMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindAIProfilePayload::write, SetMindAIProfilePayload::new);

        public SetMindAIProfilePayload(FriendlyByteBuf buf) {
            // expectedRevision travels as a long after the three strings; mutateSelection compares
            // such an expected revision with the mind's current one to detect a stale change.
            this(buf.m_130136_(36), buf.m_130136_(64), buf.m_130136_(64), buf.readLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(text(mindUuid), 36);
            buf.m_130072_(text(providerProfileId), 64);
            buf.m_130072_(text(requestProfileId), 64);
            buf.writeLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Copies a snapshot into the wire form. The UUID becomes its string form, and a null
     * permission mode becomes "" (otherwise its enum name). Each snapshot option is mapped
     * one-for-one into this class's option records, keeping the snapshot's order.
     */
    public static SyncMindAIProfilePayload fromSnapshot(MindAIProfileSnapshot snapshot) {
        return new SyncMindAIProfilePayload(
                snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.revision(),
                snapshot.providerProfileId(),
                snapshot.requestProfileId(),
                snapshot.providerDisplayName(),
                snapshot.providerPublicModelName(),
                snapshot.requestDisplayName(),
                snapshot.archived(),
                snapshot.editable(),
                snapshot.permissionMode() == null ? "" : snapshot.permissionMode().name(),
                snapshot.providerOptions().stream()
                        .map(o -> new ProviderOption(o.profileId(), o.displayName(), o.publicModelName())).toList(),
                snapshot.requestOptions().stream()
                        .map(o -> new RequestOption(o.profileId(), o.displayName(), o.maxOutputTokensCap())).toList());
    }

    /**
     * Reads the count written before each option list and rejects a negative count or one above
     * MAX_OPTIONS before allocating. It then calls reader that many times in sequence, so a count
     * of 3 returns a list of three decoded options.
     */
    private static <T> List<T> readList(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> reader) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_OPTIONS) throw new IllegalStateException("Too many profile options: " + count);
        List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(reader.apply(buf));
        return out;
    }

    /**
     * Maps null to "" so no write call ever receives null; other strings, blanks included, pass
     * through untouched.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
