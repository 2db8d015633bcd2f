// Working replacement for DataFixerUpper: builds a map codec from fields with getters and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    interface Part<O, F> {
        <T> RecordBuilder<T> encode(O object, DynamicOps<T> ops, RecordBuilder<T> builder);

        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    private final Part<O, F> part;

    private RecordCodecBuilder(Part<O, F> part) { this.part = part; }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Part<>() {
            public <T> RecordBuilder<T> encode(O object, DynamicOps<T> ops, RecordBuilder<T> builder) { return codec.encode(getter.apply(object), ops, builder); }
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) { return codec.decode(ops, input); }
        });
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return build(builder.apply(instance())).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return build(builder.apply(instance())); }

    public static <O> MapCodec<O> build(App<Mu<O>, O> builderBox) {
        Part<O, O> part = unbox(builderBox).part;
        return new MapCodec<>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) { return part.decode(ops, input); }
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return part.encode(input, ops, prefix); }
        };
    }

    /**
     * Offers group only for 1 to 6 and 10 fields; DataFixerUpper's Instance offers every count
     * from 1 to 16.
     */
    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<? extends App<RecordCodecBuilder.Mu<O>, ?>> parts, Function<Object[], R> function) {
            return new RecordCodecBuilder<>(new Part<>() {
                public <T> RecordBuilder<T> encode(O object, DynamicOps<T> ops, RecordBuilder<T> builder) {
                    for (App<RecordCodecBuilder.Mu<O>, ?> p : parts) ((RecordCodecBuilder<O, ?>) p).part.encode(object, ops, builder);
                    return builder;
                }

                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[parts.size()];
                    StringBuilder errors = new StringBuilder();
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> r = ((RecordCodecBuilder<O, ?>) parts.get(i)).part.decode(ops, input);
                        if (r.isError()) errors.append(errors.isEmpty() ? "" : "; ").append(r.error().get().message());
                        else values[i] = r.getOrThrow();
                    }
                    // Gives no partial value, even when each failing field has one;
                    // DataFixerUpper's builder merges partial field values into a partial record.
                    if (!errors.isEmpty()) return DataResult.error(errors::toString);
                    return DataResult.success(function.apply(values));
                }
            });
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6, App<RecordCodecBuilder.Mu<O>, T7> t7, App<RecordCodecBuilder.Mu<O>, T8> t8, App<RecordCodecBuilder.Mu<O>, T9> t9, App<RecordCodecBuilder.Mu<O>, T10> t10) {
            return new Products.P10<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }
    }
}
