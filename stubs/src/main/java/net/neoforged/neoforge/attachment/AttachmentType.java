// Stand-in for the host (NeoForge): a type of data attached to entities, levels and block entities.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Function<Object, T> defaultValue;
    private final Codec<T> codec;
    private final Predicate<? super T> shouldSerialize;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        this.defaultValue = b.defaultValue;
        this.codec = b.codec;
        this.shouldSerialize = b.shouldSerialize;
        this.copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(h -> defaultValue.get()); }
    public static <T> Builder<T> builder(Function<Object, T> defaultValue) { return new Builder<>(defaultValue); }

    // The value a holder gets when it first asks for this type.
    public T createDefault(Object holder) { return defaultValue.apply(holder); }
    public Codec<T> codec() { return codec; }
    public boolean isSerializable() { return codec != null; }
    public boolean shouldSerialize(T value) { return codec != null && shouldSerialize.test(value); }
    public boolean copyOnDeath() { return copyOnDeath; }

    public static final class Builder<T> {
        private final Function<Object, T> defaultValue;
        private Codec<T> codec;
        /**
         * No builder method here sets this predicate, so every value of a type with a codec counts
         * as serializable; NeoForge's builder also offers a serialize variant that takes such a
         * predicate.
         */
        private Predicate<? super T> shouldSerialize = v -> true;
        private boolean copyOnDeath;

        private Builder(Function<Object, T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> copyOnDeath() { this.copyOnDeath = true; return this; }
        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
