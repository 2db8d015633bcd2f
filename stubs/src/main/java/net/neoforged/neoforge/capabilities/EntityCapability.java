// Stand-in for the host (NeoForge): a capability of entities, with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    @SuppressWarnings("unchecked")
    void register(EntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }

}
