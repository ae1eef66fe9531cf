// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a working NBT list of one element type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only compound and string getters take an index here; Minecraft's ListTag also has ones such as
 * getInt and getDouble.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() { return type; }
    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { accept(tag); return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { accept(tag); list.add(index, tag); }
    @Override public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return removed;
    }
    private void accept(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add end tag to list");
        if (type == TAG_END) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
    public String getString(int index) {
        if (index < 0 || index >= size()) return "";
        Tag tag = get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }
    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }
    @Override public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }
    @Override public boolean equals(Object other) { return other instanceof ListTag tag && tag.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString().replace(", ", ","); }
}
