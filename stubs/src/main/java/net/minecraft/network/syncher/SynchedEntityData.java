// Stand-in for the host (Minecraft): an entity's synched values kept in a map by slot id, with the slots set since they
// were last packed for the client.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, EntityDataAccessor<?>> keys;
    private final Map<Integer, Object> values;
    private final Set<Integer> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Entity entity, Map<Integer, EntityDataAccessor<?>> keys, Map<Integer, Object> values) {
        this.entity = entity;
        this.keys = keys;
        this.values = values;
    }

    // Slot ids count up along the class hierarchy, so a subclass never reuses its parent's ids.
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_COUNTS) {
            int id = nextId(clazz);
            ID_COUNTS.put(clazz, id + 1);
            return serializer.createAccessor(id);
        }
    }

    private static int nextId(Class<?> clazz) {
        if (ID_COUNTS.containsKey(clazz)) return ID_COUNTS.get(clazz);
        Class<?> parent = clazz.getSuperclass();
        return parent == null || parent == Object.class ? 0 : nextId(parent);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data slot " + key.id() + " not defined for " + entity);
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        if (force || !java.util.Objects.equals(old, value)) {
            values.put(key.id(), value);
            dirty.add(key.id());
            entity.onSyncedDataUpdated(key);
        }
    }

    /** One slot's value, as the host's entity data packet carries it. */
    public record DataValue<T>(EntityDataAccessor<T> key, T value) {}

    private <T> DataValue<T> pack(EntityDataAccessor<T> key) { return new DataValue<>(key, get(key)); }

    /** Every slot's value, as the spawn of the entity on a client carries them. */
    public List<DataValue<?>> packAll() {
        dirty.clear();
        List<DataValue<?>> out = new ArrayList<>();
        for (EntityDataAccessor<?> key : keys.values()) out.add(pack(key));
        return out;
    }

    /** The slots set since they were last packed. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        for (int id : dirty) out.add(pack(keys.get(id)));
        dirty.clear();
        return out;
    }

    /** The client side: takes the values a packet carries, telling the entity of each. */
    public void assignValues(List<DataValue<?>> packed) {
        for (DataValue<?> value : packed) {
            values.put(value.key().id(), value.value());
            entity.onSyncedDataUpdated(value.key());
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, EntityDataAccessor<?>> keys = new LinkedHashMap<>();
        private final Map<Integer, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            keys.put(key.id(), key);
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, keys, values); }
    }
}
