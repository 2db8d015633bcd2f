// Working replacement for DataFixerUpper: collects the fields of an encoded map.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps fields and error after build, so building again repeats them; DataFixerUpper's builders
 * reset after each build.
 */
public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private String error;

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }

    public RecordBuilder<T> add(T key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) { return add(ops.createString(key), value); }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial(this::withError).ifPresent(v -> add(key, v));
        return this;
    }

    public RecordBuilder<T> withError(String message) {
        error = error == null ? message : error + "; " + message;
        return this;
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> result = ops.mergeToMap(prefix, fields);
        if (error == null) return result;
        String msg = error;
        return DataResult.error(() -> msg, result.resultOrPartial().orElse(null));
    }
}
