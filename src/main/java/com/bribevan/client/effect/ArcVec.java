package com.bribevan.client.effect;

import java.util.random.RandomGenerator;

/**
 * Small immutable 3D vector for the arc pattern generators (units are blocks).
 */
public record ArcVec(double x, double y, double z) {

    static final ArcVec ZERO = new ArcVec(0, 0, 0);

    ArcVec add(ArcVec o) {
        return new ArcVec(x + o.x, y + o.y, z + o.z);
    }

    ArcVec sub(ArcVec o) {
        return new ArcVec(x - o.x, y - o.y, z - o.z);
    }

    ArcVec scale(double k) {
        return new ArcVec(x * k, y * k, z * k);
    }

    /**
     * Right-handed cross product: X × Z = (0,-1,0).
     */
    ArcVec cross(ArcVec o) {
        return new ArcVec(
                y * o.z - z * o.y,
                z * o.x - x * o.z,
                x * o.y - y * o.x);
    }

    double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Near-zero vectors normalize to {@link #ZERO}. */
    ArcVec normalize() {
        double len = length();
        // Vectors shorter than 1e-12 return ZERO instead of dividing by a near-zero length.
        return len < 1e-12 ? ZERO : scale(1.0 / len);
    }

    ArcVec midpoint(ArcVec o) {
        return new ArcVec((x + o.x) / 2, (y + o.y) / 2, (z + o.z) / 2);
    }

    // Single-axis rotations by an angle in radians.
    ArcVec rotateX(double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Rotating (0,1,0) by +90° gives (0,0,-1).
        return new ArcVec(x, y * c + z * s, z * c - y * s);
    }

    ArcVec rotateY(double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Rotating (1,0,0) by +90° gives (0,0,-1).
        return new ArcVec(x * c + z * s, y, z * c - x * s);
    }

    ArcVec rotateZ(double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Rotating (1,0,0) by +90° gives (0,1,0).
        return new ArcVec(x * c - y * s, x * s + y * c, z);
    }

    /**
     * Rotates this about X, Y and Z (in this order) by random angles within a limit that is itself
     * drawn at random from ±rangeDeg.
     */
    ArcVec randomRotate(double rangeDeg, RandomGenerator rand) {
        // The limit may be negative; range still covers ±|lim|. Each axis turns at most rangeDeg,
        // so ±10 allows up to 10° per axis, but usually less. Each call draws four random numbers.
        double lim = Math.toRadians(range(rand, -rangeDeg, rangeDeg));
        return this
                .rotateX(range(rand, -lim, lim))
                .rotateY(range(rand, -lim, lim))
                .rotateZ(range(rand, -lim, lim));
    }

    /** Uniform random value between {@code from} and {@code to}. */
    private static double range(RandomGenerator rand, double from, double to) {
        return from + (to - from) * rand.nextDouble();
    }
}
