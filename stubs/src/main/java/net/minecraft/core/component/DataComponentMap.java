// Stand-in for the host (Minecraft): a read-only map of data components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    static Builder builder() { return new Builder(); }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @Override @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value != null) map.put(type, value); else map.remove(type);
            return this;
        }

        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(new IdentityHashMap<>(map)); }
    }
}
