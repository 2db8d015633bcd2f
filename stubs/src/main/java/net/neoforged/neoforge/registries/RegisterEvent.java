// Stand-in for the host (NeoForge): posted once per registry so that mods add their entries.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) { return registryKey == key ? (Registry<T>) registry : null; }

    public Registry<?> getRegistry() { return registry; }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (registryKey == key) Registry.register((Registry<T>) registry, id, value.get());
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey == key) consumer.accept((id, value) -> Registry.register((Registry<T>) registry, id, value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
        default void register(String name, T value) { register(ResourceLocation.parse(name), value); }
        default void register(ResourceKey<T> key, T value) { register(key.location(), value); }
    }
}
