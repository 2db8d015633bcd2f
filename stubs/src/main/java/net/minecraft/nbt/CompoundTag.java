// Stand-in for the host (Minecraft): an NBT map from names to values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Insertion order is kept, so keys iterate, write and print in put order; Minecraft backs a
     * compound with a hash map, whose order differs.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value, "null value for " + key)); }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        int id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag numeric(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte getByte(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsByte(); }

    public short getShort(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsShort(); }

    public int getInt(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsInt(); }

    public long getLong(String key) { NumericTag n = numeric(key); return n == null ? 0L : n.getAsLong(); }

    public float getFloat(String key) { NumericTag n = numeric(key); return n == null ? 0f : n.getAsFloat(); }

    public double getDouble(String key) { NumericTag n = numeric(key); return n == null ? 0d : n.getAsDouble(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }

    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsArray() : new int[0]; }

    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag a ? a.getAsArray() : new long[0]; }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.size() == 4; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public void remove(String key) { tags.remove(key); }

    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
