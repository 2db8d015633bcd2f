// Stand-in for the host (Minecraft): an NBT array of ints.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(List<? extends Number> values) {
        data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
    }

    public int[] getAsArray() { return data; }

    public int size() { return data.length; }

    public List<IntTag> asTags() { return IntStream.range(0, data.length).mapToObj(i -> IntTag.valueOf(data[i])).toList(); }

    public byte getId() { return TAG_INT_ARRAY; }

    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return "[I;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
}
