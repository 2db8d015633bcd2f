// Stand-in for the host (NeoForge): a capability of entities, with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    private EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new EntityCapability<>(name, typeClass, contextClass);
    }

    public static <T> EntityCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    @SuppressWarnings("unchecked")
    void register(EntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }


    // The lookup behind Entity.getCapability.
    @Nullable
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers.getOrDefault(entity.getType(), List.of())) {
            T result = provider.getCapability(entity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
