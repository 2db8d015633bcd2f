// Working replacement for DataFixerUpper: combines several applied values into one.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    // Combines the parts in order; the function receives their values as an array.
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
