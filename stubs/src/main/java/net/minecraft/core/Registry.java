// Stand-in for the host (Minecraft): an in-memory registry mapping ids to objects, with tags.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> dataMaps = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerValue(key.location(), value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerValue(id, value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerValue(key.location(), value);
    }

    public Holder.Reference<T> register(ResourceKey<T> key, T value) { return registerValue(key.location(), value); }

    /**
     * Registration is accepted at any time in this stub, since it never freezes; Minecraft's
     * registries throw on registration once they are frozen after bootstrap.
     */
    public synchronized Holder.Reference<T> registerValue(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + value + " as " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byLocation.put(id, ref);
        byValue.put(value, ref);
        byId.add(ref);
        return ref;
    }

    private T defaultValue() {
        Holder.Reference<T> ref = defaultKey == null ? null : byLocation.get(defaultKey);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    public Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.location()); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    public int getId(T value) { Holder.Reference<T> ref = byValue.get(value); return ref == null ? -1 : byId.indexOf(ref); }
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue(); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    public boolean containsKey(ResourceKey<T> key) { return byLocation.containsKey(key.location()); }
    public int size() { return byId.size(); }
    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }
    @Override public Iterator<T> iterator() { return stream().toList().iterator(); }
    public Stream<Holder.Reference<T>> holders() { return byId.stream(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }
    public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key.location() + ": " + key.location()));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    private HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return getTag(tag).<Iterable<Holder<T>>>map(s -> s.contents()).orElse(List.of()); }
    public synchronized Stream<HolderSet.Named<T>> getTags() { return List.copyOf(tags.values()).stream(); }

    // Replaces the tag table: each tag maps to the holders it contains (filled by the data loader).
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        for (Holder.Reference<T> ref : byId) ref.tags.clear();
        tags.clear();
        newTags.forEach((tag, holders) -> {
            getOrCreateTag(tag).bind(holders);
            for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> ref) ref.tags.add(tag);
        });
    }

    @SuppressWarnings("unchecked")
    public synchronized <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) { return (Map<ResourceKey<T>, A>) dataMaps.getOrDefault(type, Map.of()); }
    public <A> A getData(DataMapType<T, A> type, ResourceKey<T> key) { return getDataMap(type).get(key); }
    // Replaces the values of one data map (filled by the data loader).
    public synchronized <A> void bindDataMap(DataMapType<T, A> type, Map<ResourceKey<T>, A> values) { dataMaps.put(type, Map.copyOf(values)); }

    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                this::getKey);
    }

    public Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                h -> h.unwrapKey().map(ResourceKey::location).orElseGet(() -> getKey(h.value())));
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            @Override public Stream<HolderSet.Named<T>> listTags() { return self.getTags(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
