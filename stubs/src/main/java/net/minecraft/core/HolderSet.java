// Stand-in for the host (Minecraft): lists of holders, plain or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    Optional<TagKey<T>> unwrapKey();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default boolean contains(Holder<T> holder) { return contents().stream().anyMatch(h -> h == holder || h.is(holder)); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, E... values) { return direct(Arrays.stream(values).map(f).toList()); }
    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
