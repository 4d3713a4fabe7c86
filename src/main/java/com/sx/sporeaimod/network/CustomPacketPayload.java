package com.sx.sporeaimod.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** A payload sent over the mod's channel; its type names it on the wire. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }

    /** A codec from a writer of (payload, buffer) and a reader of the buffer. */
    static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(
            BiConsumer<T, FriendlyByteBuf> writer, Function<FriendlyByteBuf, T> reader) {
        return new StreamCodec<>() {
            @Override
            public T decode(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }

            @Override
            public void encode(FriendlyByteBuf buf, T value) {
                writer.accept(value, buf);
            }
        };
    }
}
