// Stand-in for the host (Minecraft): small general helpers.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.util.RandomSource;

public final class Util {
    private Util() {}

    public static long getMillis() { return getNanos() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> f) {
        Map<List<Object>, R> cache = new ConcurrentHashMap<>();
        return (t, u) -> cache.computeIfAbsent(List.of(t, u), k -> f.apply(t, u));
    }
}
