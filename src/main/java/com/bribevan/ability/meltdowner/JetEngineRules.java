package com.bribevan.ability.meltdowner;

/**
 * Pure rules for Jet Engine: a short movement ability that channels briefly,
 * then commits to a block-targeted flight destination and damages targets
 * passed through during flight.
 */
public final class JetEngineRules {

    /** Maximum selected destination distance from the shooter's eye. */
    public static final double REACH = 12.0D;

    /** Ticks spent traveling from origin to destination. */
    public static final int TRAVEL_TICKS = 8;
    /** Ticks after which the flight ends. */
    public static final int FLIGHT_TICKS = TRAVEL_TICKS + 7;

    /**
     * Skill exp added once per dash, when the key is released and the cost is paid.
     */
    public static final float EXP_GAIN = 0.004f;
    /** Forgiving swept-bbox margin. */
    public static final double HIT_MARGIN = 0.3D;

    /**
     * Colour components in 0..255 and an alpha in 0..1; 0.7019608 is 179/255.
     */
    public static final int MARK_RED = 51;
    public static final int MARK_GREEN = 255;
    public static final int MARK_BLUE = 51;
    public static final float MARK_ALPHA = 0.7019608f;

    private JetEngineRules() {
    }

    /**
     * exp 0 gives a and exp 1 gives b; for example, cpCost(0.5) is 55.
     */
    public static float lerp(float a, float b, float exp) {
        return a + (b - a) * exp;
    }

    public static float cpCost(float exp) {
        return lerp(60f, 50f, exp);
    }

    public static float overload(float exp) {
        return lerp(170f, 140f, exp);
    }

    public static float cpToHold(float exp) {
        return cpCost(exp);
    }

    public static int cooldown(float exp) {
        // The cast truncates toward zero: exp 0.5 gives 45 and exp 0.9 gives 33.
        return (int) lerp(60f, 30f, exp);
    }

    public static float damage(float exp) {
        return lerp(7f, 20f, exp);
    }

    /** Travel progress in [0,1] at flight tick {@code n}; 1 means landed. */
    public static double progress(int n) {
        if (n <= 0) {
            return 0D;
        }
        // For example, n = 4 gives 0.5. From TRAVEL_TICKS on it stays at 1, so the last seven
        // flight ticks sit at the destination.
        return Math.min(1D, n / (double) TRAVEL_TICKS);
    }

    /** Linearly interpolated position at flight tick {@code n}. */
    public static double[] dashPosition(double[] origin, double[] destination, int n) {
        double p = progress(n);
        return new double[] {
                origin[0] + (destination[0] - origin[0]) * p,
                origin[1] + (destination[1] - origin[1]) * p,
                origin[2] + (destination[2] - origin[2]) * p
        };
    }

    /** Largest displacement allowed for one recorded dash tick. */
    public static double maxStep(double startDistance) {
        // Twice the average per-tick step, with a floor of 0.5: 12 blocks gives 3.0, and 1 block
        // gives 0.5.
        return Math.max(0.5D, startDistance * 2D / TRAVEL_TICKS);
    }

    public static boolean arrived(int n) {
        return n >= TRAVEL_TICKS;
    }

    public static boolean flightOver(int n) {
        return n >= FLIGHT_TICKS;
    }

    /** Whether a destination is within reach. Invalid values are rejected. */
    public static boolean plausibleDestination(double distanceFromFeet) {
        // NaN and infinity fail isFinite. The 4-block slack covers measuring from the feet while
        // REACH is measured from the eye.
        return Double.isFinite(distanceFromFeet) && distanceFromFeet <= REACH + 4D;
    }
}
