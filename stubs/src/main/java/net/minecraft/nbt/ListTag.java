// Stand-in for the host (Minecraft): an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    public Tag get(int index) { return list.get(index); }

    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    /**
     * Accepts any tag; Minecraft's list throws on an element whose type differs from the list's
     * element type.
     */
    public void add(int index, Tag tag) { list.add(index, tag); }

    public Tag remove(int index) { return list.remove(index); }

    public int size() { return list.size(); }

    public CompoundTag getCompound(int index) { return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    public byte getId() { return TAG_LIST; }

    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    public String getAsString() { return toString(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
