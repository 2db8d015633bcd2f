// Working replacement for DataFixerUpper: builds and reads one encoded format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Declares fewer methods than DataFixerUpper's DynamicOps, which also requires convertTo and
 * offers createLong, mergeToList and remove.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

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

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Stream<Pair<T, T>> added = values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
        if (map == null || map.equals(empty())) return DataResult.success(createMap(added));
        return getMapValues(map).map(s -> createMap(Stream.concat(s, added)));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) { return mergeToMap(map, Map.of(key, value)); }
}
