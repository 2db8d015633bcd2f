package com.bribevan.entity;

/**
 * Flight physics for {@link SilbarnEntity}: drag 0.80 per tick, no gravity for the first
 * 50 ticks, then gravity 0.12. Pure statics, usable without a registry.
 */
public final class SilbarnFlight {

    /**
     * Drag applies before the first move, so horizontal travel approaches 0.8/(1−0.8) = 4 blocks.
     */
    public static final double LAUNCH_SPEED = 1.0D;
    public static final double DRAG = 0.80D;
    /** Ticks of flight before gravity applies. */
    public static final int HOVER_TICKS = 50;
    public static final double GRAVITY = 0.12D;
    /** Maximum flight age in ticks. */
    public static final int MAX_LIFETIME = 400;
    /** Hit → removed ten ticks later. */
    public static final int REMOVE_DELAY = 10;

    private SilbarnFlight() {
    }

    /** Gravity acceleration for the flight age: zero through the hover, gravity afterwards. */
    public static double gravityAt(int age) {
        // Strictly greater: ages 0 through 50 have no gravity.
        return age > HOVER_TICKS ? GRAVITY : 0.0D;
    }

    /** Next tick's vertical velocity: apply gravity, then drag. */
    public static double nextVerticalVelocity(double vy, int age) {
        // From rest at age 51: (0 − 0.12)·0.8 = −0.096; the fall speed levels off at −0.48.
        return (vy - gravityAt(age)) * DRAG;
    }

    /** Horizontal velocity after one tick of drag. */
    public static double nextHorizontalVelocity(double v) {
        // E.g. 1.0 → 0.8 → 0.64.
        return v * DRAG;
    }
}
