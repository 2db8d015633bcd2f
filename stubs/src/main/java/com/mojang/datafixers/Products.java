// Working replacement for DataFixerUpper: groups of applied values awaiting a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.*;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Products {
    @SuppressWarnings("unchecked")
    record P1<F extends K1, T1>(App<F, T1> t1) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.combine(List.of(t1), a -> function.apply((T1) a[0]));
        }

        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            return new P2<>(t1, t2);
        }
    }

    @SuppressWarnings("unchecked")
    record P2<F extends K1, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return instance.combine(List.of(t1, t2), a -> function.apply((T1) a[0], (T2) a[1]));
        }

        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) {
            return new P3<>(t1, t2, t3);
        }
    }

    @SuppressWarnings("unchecked")
    record P3<F extends K1, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return instance.combine(List.of(t1, t2, t3), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }

        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) {
            return new P4<>(t1, t2, t3, t4);
        }
    }

    @SuppressWarnings("unchecked")
    record P4<F extends K1, T1, T2, T3, T4>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    @SuppressWarnings("unchecked")
    record P5<F extends K1, T1, T2, T3, T4, T5>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4, t5), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    @SuppressWarnings("unchecked")
    record P6<F extends K1, T1, T2, T3, T4, T5, T6>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4, t5, t6), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    /**
     * P7, P8, P9, P11 and P12 have no apply method in this stub, so they cannot be turned into a
     * value; in DataFixerUpper each product record has one.
     */
    @SuppressWarnings("unchecked")
    record P7<F extends K1, T1, T2, T3, T4, T5, T6, T7>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7) {
    }

    /**
     * No apply here either, unlike DataFixerUpper.
     */
    @SuppressWarnings("unchecked")
    record P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8) {
    }

    /**
     * No apply here either, unlike DataFixerUpper.
     */
    @SuppressWarnings("unchecked")
    record P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9) {
    }

    @SuppressWarnings("unchecked")
    record P10<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
    }

    /**
     * No apply here either, unlike DataFixerUpper.
     */
    @SuppressWarnings("unchecked")
    record P11<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11) {
    }

    /**
     * No apply here either, unlike DataFixerUpper.
     */
    @SuppressWarnings("unchecked")
    record P12<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12) {
    }
}
