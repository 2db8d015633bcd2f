// Stand-in for the host (Minecraft): access to every registry (built-in and data-driven) by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {}

    // Data-driven registries (damage types, enchantments, features ...) come into being empty on first use.
    Frozen BUILTIN = new Frozen() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            synchronized (BuiltInRegistries.REGISTRY) {
                Registry<?> found = BuiltInRegistries.REGISTRY.getOptional(key.location()).orElse(null);
                // Minecraft's registry lookup gives an empty Optional for an unknown key; here a
                // registry is always made and returned instead, so registryOrThrow on BUILTIN
                // never throws.
                if (found == null) {
                    found = new Registry<>((ResourceKey<Registry<E>>) key);
                    Registry.register(BuiltInRegistries.REGISTRY, key.location(), found);
                }
                return Optional.of((Registry<E>) found);
            }
        }
    };
}
