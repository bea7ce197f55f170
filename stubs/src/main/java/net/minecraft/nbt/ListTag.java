// Stand-in for Minecraft's ListTag (a list of tags of one type).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only get, size and add are provided, so set and remove throw UnsupportedOperationException from
 * AbstractList, whereas Minecraft's ListTag supports both.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return list.isEmpty() ? TAG_END : list.getFirst().getId(); }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override
    public void add(int index, Tag tag) {
        if (!list.isEmpty() && tag.getId() != getElementType()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        list.add(index, tag);
    }

    public CompoundTag getCompound(int index) { return list.get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    static ListTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.enter();
        byte type = in.readByte();
        int size = accounter.array(in.readInt(), 1);
        ListTag tag = new ListTag();
        for (int i = 0; i < size; i++) tag.list.add(ValueTag.read(type, in, accounter));
        accounter.leave();
        return tag;
    }
}
