// Stand-in for the host (Minecraft): references to registry entries or plain values.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    Stream<TagKey<T>> tags();

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }
    default boolean is(TagKey<T> tag) { return tags().anyMatch(t -> t.equals(tag)); }
    default boolean is(Holder<T> other) { return other == this || unwrapKey().isPresent() && unwrapKey().equals(other.unwrapKey()) || value() == other.value(); }
    default <A> A getData(DataMapType<T, A> type) { return null; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public <A> A getData(DataMapType<T, A> type) { return owner.getData(type, key); }
        /**
         * Returns the value given at construction with no check, unlike Minecraft's Reference,
         * which throws IllegalStateException while its value is unbound.
         */
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
