// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag (host, not served here): holds UUIDs as four ints.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    final int[] value;

    /**
     * Package-private here; Minecraft's constructor is public.
     */
    IntArrayTag(int[] value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "[I;" + String.join(",", Arrays.stream(value).mapToObj(String::valueOf).toList()) + "]";
    }
}
