// Working replacement for DataFixerUpper: codec ops that build and read JSON (gson) values.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

/**
 * Has no compressed mode, unlike DataFixerUpper's JsonOps, which also provides a COMPRESSED
 * instance.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    public JsonElement empty() { return JsonNull.INSTANCE; }

    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject object = new JsonObject();
        map.forEach(p -> object.add(p.getFirst().getAsString(), p.getSecond()));
        return object;
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        // Reads a JSON number as its string form; DataFixerUpper's uncompressed JsonOps gives an
        // error for a number here.
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(a.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }

    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) return DataResult.success(o.entrySet().stream().map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue())));
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public String toString() { return "JSON"; }
}
