// Stand-in for the host (Minecraft): lists of holders, plain or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        /**
         * Starts empty, so an unbound tag reads as no holders; Minecraft's Named throws
         * IllegalStateException when read before binding.
         */
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
        @Override public List<Holder<T>> contents() { return contents; }
    }
}
