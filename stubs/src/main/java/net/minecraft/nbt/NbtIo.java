// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (host, not served here): writes a compound to a file and reads it back, in NBT's binary layout (uncompressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** write(CompoundTag, File): the root compound with an empty name */
    public static void m_128955_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(tag, out);
        }
    }

    /** read(File): the root compound, or null when there is no such file */
    public static CompoundTag m_128953_(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag value = compound.m_128423_(key);
                out.writeByte(value.m_7060_());
                out.writeUTF(key);
                write(value, out);
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.isEmpty() ? 0 : list.elementType());
            out.writeInt(list.size());
            for (Tag element : list) write(element, out);
        } else if (tag instanceof StringTag string) {
            out.writeUTF(string.value);
        } else if (tag instanceof IntArrayTag array) {
            out.writeInt(array.value.length);
            for (int v : array.value) out.writeInt(v);
        } else {
            Number value = ((NumericTag) tag).value;
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> out.writeByte(value.byteValue());
                case Tag.TAG_INT -> out.writeInt(value.intValue());
                case Tag.TAG_LONG -> out.writeLong(value.longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(value.floatValue());
                default -> out.writeDouble(value.doubleValue());
            }
        }
    }

    private static Tag read(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) compound.m_128365_(in.readUTF(), read(t, in));
                yield compound;
            }
            case Tag.TAG_LIST -> {
                byte t = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(read(t, in));
                yield list;
            }
            case Tag.TAG_STRING -> StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] value = new int[in.readInt()];
                for (int i = 0; i < value.length; i++) value[i] = in.readInt();
                yield new IntArrayTag(value);
            }
            case Tag.TAG_BYTE -> new NumericTag(type, in.readByte());
            case Tag.TAG_INT -> new NumericTag(type, in.readInt());
            case Tag.TAG_LONG -> new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT -> new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag(type, in.readDouble());
            // Short, byte array and long array tags end up here and fail, while Minecraft reads
            // them.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
