// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void remove(String key) { tags.remove(key); }
    public boolean contains(String key) { return tags.containsKey(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void putBoolean(String key, boolean value) { put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putByte(String key, byte value) { put(key, new ValueTag(TAG_BYTE, value)); }
    public void putInt(String key, int value) { put(key, new ValueTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new ValueTag(TAG_LONG, value)); }
    public void putDouble(String key, double value) { put(key, new ValueTag(TAG_DOUBLE, value)); }
    public void putString(String key, String value) { put(key, new ValueTag(TAG_STRING, value)); }
    /**
     * The array is copied here, whereas Minecraft's IntArrayTag keeps the caller's array, so in
     * Minecraft later changes to that array show in the tag.
     */
    public void putIntArray(String key, int[] value) { put(key, new ValueTag(TAG_INT_ARRAY, value.clone())); }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    private long number(String key) { return tags.get(key) instanceof ValueTag v && v.id <= TAG_DOUBLE ? v.asLong() : 0L; }

    public boolean getBoolean(String key) { return number(key) != 0; }
    public byte getByte(String key) { return (byte) number(key); }
    public int getInt(String key) { return (int) number(key); }
    public long getLong(String key) { return number(key); }
    public double getDouble(String key) { return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n.doubleValue() : 0D; }
    public String getString(String key) { return tags.get(key) instanceof ValueTag v && v.id == TAG_STRING ? (String) v.value : ""; }
    /**
     * A copy is returned here, whereas Minecraft returns the tag's own array, so edits to it
     * change the tag.
     */
    public int[] getIntArray(String key) { return tags.get(key) instanceof ValueTag v && v.id == TAG_INT_ARRAY ? ((int[]) v.value).clone() : new int[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list : new ListTag();
    }

    public boolean hasUUID(String key) { return getTagType(key) == TAG_INT_ARRAY && getIntArray(key).length == 4; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.enter();
        CompoundTag tag = new CompoundTag();
        for (byte id = in.readByte(); id != TAG_END; id = in.readByte()) {
            tag.tags.put(in.readUTF(), ValueTag.read(id, in, accounter));
        }
        accounter.leave();
        return tag;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return tags.toString(); }
}
