package com.bribevan.foodcloner;

/**
 * The Food Cloner's cost math, a pure function of a food's nutrition, saturation and
 * effect points.
 *
 * <p>Cost model: points are {@code 2 × nutrition + 1 × saturation} plus the points of the
 * effects, rounded to two decimals and capped at {@value #MAX_POINTS}. Energy, liquid and
 * time all derive from the same points.
 */
public final class FoodClonerCost {

    /** The point weights: per nutrition, per saturation, and the effect price. */
    public static final double NUTRITION_WEIGHT = 2.0;
    public static final double SATURATION_WEIGHT = 1.0;
    public static final double EFFECT_BASE = 100.0;
    public static final double EFFECT_PER_SECOND_LEVEL = 1.0;
    /** Seconds counted for an effect of infinite duration. */
    public static final int INFINITE_SECONDS = 3_600;

    /** Per point: 40 EU, 6 mB of liquid and 2 ticks on top of a 40-tick base; points are
     *  capped at {@link #MAX_POINTS}. */
    public static final int ENERGY_PER_POINT = 40;
    public static final int LIQUID_PER_POINT = 6;
    public static final int BASE_TICKS = 40;
    public static final int TICKS_PER_POINT = 2;
    public static final double MAX_POINTS = 2_500.0;

    private FoodClonerCost() {
    }

    /**
     * Points of a single effect: the base price plus seconds × level, weighted by the
     * effect's probability. A negative duration counts as infinite.
     */
    public static double effectPoints(int durationTicks, int amplifier, float probability) {
        // 20 ticks make a second. Example: 600 ticks at amplifier 1 with probability 0.5 gives 0.5
        // × (100 + 30 × 2) = 80 points.
        double seconds = durationTicks < 0 ? INFINITE_SECONDS : durationTicks / 20.0;
        double level = Math.max(0, amplifier) + 1;
        // The probability is clamped to 0 to 1.
        double p = Math.max(0f, Math.min(1f, probability));
        return p * (EFFECT_BASE + seconds * level * EFFECT_PER_SECOND_LEVEL);
    }

    /** The cost of a given food, in points, EU, mB of liquid, and ticks of progress. */
    public record Cost(double points, int energy, int liquid, int time) {

        /**
         * The EU to consume during tick {@code progress} (0-based): the total energy spread
         * over {@code time} ticks by integer remainders, so the draws over ticks
         * {@code 0..time-1} add up to exactly {@code energy}.
         */
        public int energyAtTick(int progress) {
            // long keeps energy × (progress + 1) from overflowing. Example: 100 EU over 7 ticks
            // draws 14, 14, 14, 15, 14, 14, 15, which adds up to 100.
            return (int) ((long) energy * (progress + 1) / time - (long) energy * progress / time);
        }
    }

    /** Composes the cost from nutrition, saturation and effect points. */
    public static Cost of(int nutrition, float saturation, double effectPoints) {
        // Negative inputs count as zero. Example: nutrition 4 and saturation 2.4 give 10.4 points,
        // which cost 416 EU, 63 mB and 40 + 21 = 61 ticks.
        double raw = NUTRITION_WEIGHT * Math.max(0, nutrition)
                + SATURATION_WEIGHT * Math.max(0f, saturation)
                + Math.max(0.0, effectPoints);
        // Rounded to two decimal places, then capped.
        double points = Math.min(MAX_POINTS, Math.round(raw * 100.0) / 100.0);
        // The small offset keeps floating-point noise from rounding a whole number up.
        int energy = (int) Math.ceil(points * ENERGY_PER_POINT - 1e-9);
        int liquid = (int) Math.ceil(points * LIQUID_PER_POINT - 1e-9);
        int time = BASE_TICKS + (int) Math.ceil(points * TICKS_PER_POINT - 1e-9);
        return new Cost(points, energy, liquid, time);
    }
}
