// Working replacement for DataFixerUpper: builds and reads one encoded format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }

    default T createShort(short value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    default DataResult<List<T>> getList(T input) { return getStream(input).map(s -> new ArrayList<>(s.toList())); }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).flatMap(s -> {
            Map<String, T> byName = new LinkedHashMap<>();
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Pair<T, T> p : s.toList()) {
                entries.add(p);
                getStringValue(p.getFirst()).result().ifPresent(k -> byName.put(k, p.getSecond()));
            }
            return DataResult.success(new MapLike<T>() {
                public T get(T key) { return getStringValue(key).result().map(byName::get).orElse(null); }
                public T get(String key) { return byName.get(key); }
                public Stream<Pair<T, T>> entries() { return entries.stream(); }
                public String toString() { return "MapLike[" + byName + "]"; }
            });
        });
    }

    default DataResult<T> mergeToList(T list, T value) {
        if (list == null || list.equals(empty())) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(s -> createList(Stream.concat(s, Stream.of(value))));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Stream<Pair<T, T>> added = values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
        if (map == null || map.equals(empty())) return DataResult.success(createMap(added));
        return getMapValues(map).map(s -> createMap(Stream.concat(s, added)));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) { return mergeToMap(map, Map.of(key, value)); }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> {
            T v = m.get(key);
            return v == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(v);
        });
    }

    // Rebuilds the value in another format, keeping maps, lists, strings and numbers.
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) return out.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(out, p.getFirst()), convertTo(out, p.getSecond()))));
        DataResult<String> str = getStringValue(input);
        if (str.isSuccess()) return out.createString(str.getOrThrow());
        DataResult<Number> num = getNumberValue(input);
        if (num.isSuccess()) {
            Number n = num.getOrThrow();
            if (n instanceof Double) return out.createDouble(n.doubleValue());
            if (n instanceof Float) return out.createFloat(n.floatValue());
            if (n instanceof Long) return out.createLong(n.longValue());
            if (n instanceof Short) return out.createShort(n.shortValue());
            if (n instanceof Byte) return out.createByte(n.byteValue());
            return out.createInt(n.intValue());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(e -> convertTo(out, e)));
        return out.empty();
    }
}
