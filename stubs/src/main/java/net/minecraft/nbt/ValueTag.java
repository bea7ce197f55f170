// Stand-in for Minecraft's primitive NBT tags (ByteTag, IntTag, LongTag, DoubleTag, StringTag, IntArrayTag).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override public byte getId() { return id; }

    @Override
    public Tag copy() {
        return value instanceof int[] a ? new ValueTag(id, a.clone()) : this;
    }

    long asLong() { return value instanceof Number n ? n.longValue() : 0L; }

    @Override
    public String toString() { return value instanceof int[] a ? Arrays.toString(a) : String.valueOf(value); }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_INT_ARRAY -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> throw new IOException("Unsupported tag " + id);
        }
    }

    /**
     * Only these ids can be read: short, float, byte-array and long-array tags throw here, though
     * Minecraft reads them. Only list and int-array lengths are charged to the accounter, while
     * Minecraft charges every tag it reads.
     */
    static Tag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        return switch (id) {
            case TAG_BYTE -> new ValueTag(id, in.readByte());
            case TAG_INT -> new ValueTag(id, in.readInt());
            case TAG_LONG -> new ValueTag(id, in.readLong());
            case TAG_DOUBLE -> new ValueTag(id, in.readDouble());
            case TAG_STRING -> new ValueTag(id, in.readUTF());
            case TAG_INT_ARRAY -> { int[] a = new int[accounter.array(in.readInt(), 4)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield new ValueTag(id, a); }
            case TAG_LIST -> ListTag.read(in, accounter);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter);
            default -> throw new IOException("Unsupported tag " + id);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override public int hashCode() { return Objects.hash(id, value instanceof int[] a ? Arrays.hashCode(a) : value); }
}
