// Stand-in for the host (Minecraft): an entity's synched values kept in a map by slot id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity entity, Map<Integer, Object> values) {
        this.entity = entity;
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
            entity.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
