package com.sx.sporeaimod.network;

/** Writes a value to a buffer and reads it back in the same order. */
public interface StreamCodec<B, T> {
    T decode(B buf);

    void encode(B buf, T value);
}
