// Stand-in for the host (Minecraft): lookups from a numeric id to a value.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public final class ByIdMap {
    public enum OutOfBoundsStrategy { ZERO, WRAP, CLAMP }

    private ByIdMap() {
    }

    @SuppressWarnings("unchecked")
    public static <T> IntFunction<T> continuous(ToIntFunction<T> toId, T[] values, OutOfBoundsStrategy strategy) {
        T[] byId = (T[]) new Object[values.length];
        // Minecraft rejects duplicate or missing ids; this stub leaves gaps as null.
        for (T v : values) byId[toId.applyAsInt(v)] = v;
        int n = byId.length;
        return switch (strategy) {
            case ZERO -> id -> id >= 0 && id < n ? byId[id] : byId[0];
            case WRAP -> id -> byId[Math.floorMod(id, n)];
            case CLAMP -> id -> byId[Math.max(0, Math.min(n - 1, id))];
        };
    }
}
