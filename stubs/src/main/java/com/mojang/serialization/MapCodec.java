// Working replacement for DataFixerUpper: a converter between a value and some fields of an encoded map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Declares no keys method and tracks no Lifecycle, unlike DataFixerUpper's MapCodec, which needs
 * keys for compressed formats.
 */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, new RecordBuilder<>(ops)).build(prefix);
            }

            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m)).map(a -> Pair.of(a, input));
            }

            public String toString() { return self.toString(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<A> a = (DataResult<A>) from.apply(input);
                if (a.isError()) return prefix.withError(a.error().get().message());
                return self.encode(a.getOrThrow(), ops, prefix);
            }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
        };
    }

    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }

            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    // A lenient field reads as empty when its value does not decode.
    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                DataResult<A> r = codec.parse(ops, value);
                if (r.isError() && lenient) return DataResult.success(Optional.empty());
                return r.map(Optional::of).mapError(e -> name + ": " + e);
            }

            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                if (input.isEmpty()) return prefix;
                DataResult<T> r = codec.encodeStart(ops, input.get());
                if (r.isError() && lenient) return prefix;
                return prefix.add(name, r);
            }

            public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }

    static <A> MapCodec<A> withDefault(MapCodec<Optional<A>> codec, A defaultValue) {
        return codec.xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    @SuppressWarnings("unchecked")
    static <K, E> MapCodec<E> dispatch(Codec<K> keyCodec, String typeKey, Function<? super E, ? extends K> type, Function<? super K, ? extends MapCodec<? extends E>> codec) {
        return new MapCodec<>() {
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return keyCodec.parse(ops, key).flatMap(k -> ((MapCodec<E>) codec.apply(k)).decode(ops, input));
            }

            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                K k = type.apply(input);
                prefix.add(typeKey, keyCodec.encodeStart(ops, k));
                return ((MapCodec<E>) codec.apply(k)).encode(input, ops, prefix);
            }
        };
    }
}
