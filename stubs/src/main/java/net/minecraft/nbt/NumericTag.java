// Stand-in for Minecraft 1.20.1's numeric NBT tags (ByteTag, IntTag, LongTag, FloatTag, DoubleTag; host, not served here).
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return id * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            // Shorts get no suffix here; Minecraft prints a ShortTag with a trailing s, as in 5s.
            default -> String.valueOf(value);
        };
    }
}
