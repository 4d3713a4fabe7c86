/*
 * Defines the wire records of the provider-profile editor: a bodiless list request, an upsert and
 * a delete from the client, and a profile snapshot and a mutation result from the server. Each
 * codec writes its fields in a fixed order that its reader consumes in the same order, and paired
 * string calls share the same numeric limit per field. MAX_PROFILES bounds the snapshot list on
 * both sides, and text turns nulls into empty strings before anything is written.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Provider Profile 编辑器的网络包（只有 OP 能管理）。处理器见 MindAIProviderProfileNetworking；
 * 快照不带 API Key，只告诉客户端是否已存有 Key。
 */
public final class MindAIProviderProfilePayloads {
    /**
     * write keeps only the first 512 profiles, and read rejects any larger or negative count, so
     * the two sides agree on the bound.
     */
    private static final int MAX_PROFILES = 512;

    private MindAIProviderProfilePayloads() {
    }

    /** One provider profile as an op sees it in the editor. */
    public record AdminProviderProfile(String profileId, String displayName, String publicModelName,
                                       String providerPreset, String apiUrl, String model, boolean hasApiKey) {
    }

    /** Client -> server: send me the provider profiles. */
    public record RequestProviderProfilesPayload() implements CustomPacketPayload {
        public static final Type<RequestProviderProfilesPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "request_provider_profiles"));
        public static final StreamCodec<FriendlyByteBuf, RequestProviderProfilesPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> { }, buf -> new RequestProviderProfilesPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client. Without canManage the list is empty; message is one of ProviderUiMessage's. */
    public record SyncProviderProfilesPayload(boolean canManage, String message, List<AdminProviderProfile> profiles)
            implements CustomPacketPayload {
        public static final Type<SyncProviderProfilesPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "sync_provider_profiles"));
        public static final StreamCodec<FriendlyByteBuf, SyncProviderProfilesPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncProviderProfilesPayload::write, SyncProviderProfilesPayload::read);

        public SyncProviderProfilesPayload {
            // write passes message straight to the buffer without text, so mapping null to "" here
            // keeps a null off the wire. List.copyOf throws for a null profiles list.
            message = message == null ? "" : message;
            profiles = List.copyOf(profiles);
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeBoolean(canManage);
            buf.m_130070_(message);
            // count is both the number announced and the loop bound, so with 600 profiles the
            // count is 512 and exactly 512 entries follow.
            int count = Math.min(MAX_PROFILES, profiles.size());
            buf.m_130130_(count);
            for (int i = 0; i < count; i++) {
                AdminProviderProfile p = profiles.get(i);
                // Seven fields per profile in this order, six strings then hasApiKey. read builds
                // AdminProviderProfile from the same sequence, so reordering here without changing
                // read shifts every field.
                buf.m_130070_(text(p.profileId()));
                buf.m_130070_(text(p.displayName()));
                buf.m_130070_(text(p.publicModelName()));
                buf.m_130070_(text(p.providerPreset()));
                buf.m_130070_(text(p.apiUrl()));
                buf.m_130070_(text(p.model()));
                buf.writeBoolean(p.hasApiKey());
            }
        }

        private static SyncProviderProfilesPayload read(FriendlyByteBuf buf) {
            boolean canManage = buf.readBoolean();
            String message = buf.m_130277_();
            int count = buf.m_130242_();
            // The count is validated before the list is sized, so an out-of-range value ends
            // decoding with IllegalStateException instead of allocating.
            if (count < 0 || count > MAX_PROFILES) throw new IllegalStateException("Too many provider profiles: " + count);
            List<AdminProviderProfile> profiles = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                profiles.add(new AdminProviderProfile(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                        buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readBoolean()));
            }
            return new SyncProviderProfilesPayload(canManage, message, profiles);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: create or replace a profile; a blank apiKey keeps the stored one. */
    public record UpsertProviderProfilePayload(String profileId, String displayName, String publicModelName,
                                               String providerPreset, String apiUrl, String apiKey, String model)
            implements CustomPacketPayload {
        public static final Type<UpsertProviderProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "upsert_provider_profile"));
        public static final StreamCodec<FriendlyByteBuf, UpsertProviderProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec((p, buf) -> {
                    // Per-field limits are 64 for the id, 128 for the display name, 256 for the
                    // public model name, 32 for the preset, 512 for the URL, 1024 for the key and
                    // 256 for the model. Each must equal the limit in the matching read call
                    // below.
                    buf.m_130072_(text(p.profileId), 64);
                    buf.m_130072_(text(p.displayName), 128);
                    buf.m_130072_(text(p.publicModelName), 256);
                    buf.m_130072_(text(p.providerPreset), 32);
                    buf.m_130072_(text(p.apiUrl), 512);
                    buf.m_130072_(text(p.apiKey), 1024);
                    buf.m_130072_(text(p.model), 256);
                }, buf -> new UpsertProviderProfilePayload(buf.m_130136_(64), buf.m_130136_(128), buf.m_130136_(256),
                        buf.m_130136_(32), buf.m_130136_(512), buf.m_130136_(1024), buf.m_130136_(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DeleteProviderProfilePayload(String profileId) implements CustomPacketPayload {
        public static final Type<DeleteProviderProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "delete_provider_profile"));
        public static final StreamCodec<FriendlyByteBuf, DeleteProviderProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec((p, buf) -> buf.m_130072_(text(p.profileId), 64),
                        buf -> new DeleteProviderProfilePayload(buf.m_130136_(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: the outcome of an upsert or delete; message is one of ProviderUiMessage's. */
    public record ProviderProfileMutationResultPayload(boolean success, String reasonCode, String message)
            implements CustomPacketPayload {
        public static final Type<ProviderProfileMutationResultPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "provider_profile_result"));
        public static final StreamCodec<FriendlyByteBuf, ProviderProfileMutationResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec((p, buf) -> {
                    buf.writeBoolean(p.success);
                    // reasonCode is bounded by 64 on both sides; message is written through text,
                    // so a null arrives as "".
                    buf.m_130072_(text(p.reasonCode), 64);
                    buf.m_130070_(text(p.message));
                }, buf -> new ProviderProfileMutationResultPayload(buf.readBoolean(), buf.m_130136_(64), buf.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static String text(String value) {
        // Used by every codec in this class except for write's message field, which the compact
        // constructor already defaults.
        return value == null ? "" : value;
    }
}
