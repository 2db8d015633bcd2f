// Stand-in for the host (Minecraft): codec ops that build and read NBT values.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Minecraft's NbtOps turns every number into a DoubleTag, but this stub keeps Integer, Long,
     * Float, Short and Byte as their own tag types; only other Number types become a DoubleTag.
     */
    public Tag createNumeric(Number n) {
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        return DoubleTag.valueOf(n.doubleValue());
    }

    public Tag createByte(byte value) { return ByteTag.valueOf(value); }

    public Tag createInt(int value) { return IntTag.valueOf(value); }

    public Tag createFloat(float value) { return FloatTag.valueOf(value); }

    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }

    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof ByteArrayTag a) return DataResult.success(a.asTags().stream().map(t -> t));
        if (input instanceof IntArrayTag a) return DataResult.success(a.asTags().stream().map(t -> t));
        if (input instanceof LongArrayTag a) return DataResult.success(a.asTags().stream().map(t -> t));
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of(StringTag.valueOf(k), c.get(k))));
    }

    @Override
    public String toString() { return "NBT"; }
}
