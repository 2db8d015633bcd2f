// Stand-in for the host (NeoForge): a holder that resolves its registry entry by key once registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private Optional<Holder.Reference<R>> reference() {
        // Looks the entry up in the root registry on every call rather than binding the holder
        // once and caching it as NeoForge's DeferredHolder does.
        return BuiltInRegistries.REGISTRY.getOptional(key.registry()).flatMap(r -> ((Registry<R>) r).getHolder(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) reference().orElseThrow(() -> new NullPointerException("Trying to access unbound value: " + key)).value();
    }

    @Override public R value() { return get(); }
    public ResourceLocation getId() { return key.location(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public Stream<TagKey<R>> tags() { return reference().map(Holder.Reference::tags).orElseGet(Stream::empty); }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
