// Stand-in for the host (NeoForge): builds a new custom registry.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private ResourceLocation defaultKey;
    private boolean sync;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public RegistryBuilder<T> sync(boolean sync) { this.sync = sync; return this; }
    public RegistryBuilder<T> defaultKey(ResourceLocation id) { this.defaultKey = id; return this; }
    public RegistryBuilder<T> defaultKey(ResourceKey<T> key) { return defaultKey(key.location()); }

    // Adds the registry to the registry of registries, so that registration is posted for it.
    public Registry<T> create() {
        Registry<T> registry = new Registry<>(key, defaultKey);
        Registry.register(BuiltInRegistries.REGISTRY, key.location(), registry);
        return registry;
    }
}
