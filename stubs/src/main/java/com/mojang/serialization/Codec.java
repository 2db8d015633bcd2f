// Working replacement for DataFixerUpper: a two-way converter between values and encoded forms.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = primitive("Int", DynamicOps::createInt, (o, t) -> o.getNumberValue(t).map(Number::intValue));
    Codec<Float> FLOAT = primitive("Float", DynamicOps::createFloat, (o, t) -> o.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = primitive("Double", DynamicOps::createDouble, (o, t) -> o.getNumberValue(t).map(Number::doubleValue));
    Codec<String> STRING = primitive("String", DynamicOps::createString, DynamicOps::getStringValue);

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, A, Object> writer, BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader) {
        return new Codec<>() {
            // The prefix is ignored and the bare value is returned; DataFixerUpper passes both to
            // ops.mergeToPrimitive, which gives an error when the prefix is not empty.
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success((T) writer.apply((DynamicOps<Object>) ops, input)); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return reader.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty())); }
            public String toString() { return name; }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;
            private Codec<A> get() { return codec == null ? codec = supplier.get() : codec; }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) { return list(element, 0, Integer.MAX_VALUE); }

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> "List size " + input.size() + " outside of range [" + min + ":" + max + "]");
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                // A fresh list is returned and the prefix is ignored; DataFixerUpper builds the
                // list onto the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }

            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : s.toList()) {
                        DataResult<A> r = element.parse(ops, t);
                        // Decoding stops at the first failing element and keeps only its message;
                        // DataFixerUpper reads on and can return the elements that did decode as a
                        // partial result.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    if (out.size() < min || out.size() > max) return DataResult.error(() -> "List size " + out.size() + " outside of range [" + min + ":" + max + "]");
                    return DataResult.success(Pair.of(Collections.unmodifiableList(out), ops.empty()));
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = elementCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    if (v.isError()) return DataResult.error(() -> v.error().get().message());
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return ops.mergeToMap(prefix, out);
            }

            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(s -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : s.toList()) {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        // The first failing key or value ends decoding here; DataFixerUpper
                        // collects every entry error and can return the entries that did decode.
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableMap(out), ops.empty()));
                });
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> a = first.decode(ops, input).map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                if (a.isSuccess()) return a;
                DataResult<Pair<Either<F, S>, T>> b = second.decode(ops, input).map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                // Partial results are never returned here; DataFixerUpper falls back to the first
                // side's partial result, then the second's, before this combined error.
                return b.isSuccess() ? b : DataResult.error(() -> "Failed to parse either. First: " + a.error().get().message() + "; Second: " + b.error().get().message());
            }
        };
    }

    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), Function.identity()), Either::left);
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
    }

    static Codec<Integer> intRange(int min, int max) { return INT.validate(checkRange(min, max)); }

    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(checkRange(min, max)); }

    default Codec<List<A>> listOf() { return list(this); }

    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            // Shows the inner codec's name; DataFixerUpper appends "[flatXmapped]" to it.
            public String toString() { return self.toString(); }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.withDefault(MapCodec.optionalField(name, this, false), defaultValue); }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) { return MapCodec.withDefault(MapCodec.optionalField(name, this, true), defaultValue); }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(this, typeKey, type, codec);
    }
}
