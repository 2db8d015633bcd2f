// Stand-in for the host (Minecraft): seeded random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Backed by java.util.Random here, where Minecraft's create() returns its own legacy random
     * source.
     */
    static RandomSource create() { return new Impl(new Random()); }
    static RandomSource create(long seed) { return new Impl(new Random(seed)); }

    void setSeed(long seed);
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
    default float triangle(float center, float spread) { return center + spread * (nextFloat() - nextFloat()); }

    record Impl(Random random) implements RandomSource {
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
