// Stand-in for the host (Minecraft): an NBT array of bytes.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public ByteArrayTag(List<? extends Number> values) {
        data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
    }

    public byte[] getAsArray() { return data; }

    public int size() { return data.length; }

    public List<ByteTag> asTags() { return IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])).toList(); }

    public byte getId() { return TAG_BYTE_ARRAY; }

    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints elements without the B suffix, so bytes 1 and 2 give [B;1,2], whereas Minecraft's
     * string form is [B;1B,2B].
     */
    @Override
    public String toString() { return "[B;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
}
