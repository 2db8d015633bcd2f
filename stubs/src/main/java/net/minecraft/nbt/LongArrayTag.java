// Stand-in for the host (Minecraft): an NBT array of longs.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public final class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public LongArrayTag(List<? extends Number> values) {
        data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
    }

    public long[] getAsArray() { return data; }

    public int size() { return data.length; }

    public List<LongTag> asTags() { return IntStream.range(0, data.length).mapToObj(i -> LongTag.valueOf(data[i])).toList(); }

    public byte getId() { return TAG_LONG_ARRAY; }

    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Elements print bare, as [L;1,2]; Minecraft's text form suffixes each with L, as [L;1L,2L].
     */
    @Override
    public String toString() { return "[L;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
}
