package com.bribevan.ability.meltdowner;

/**
 * Rules for radiation intensify: marks a target for {@link #MARK_TICKS} ticks with a
 * damage rate between {@link #MIN_RATE} and {@link #MAX_RATE}.
 * <p>
 * Exp model: exp = max CP / level 5 initial CP, clamped to [0, 1].
 */
public final class RadIntensifyRules {

    private RadIntensifyRules() {
    }

    /** Mark duration in ticks. */
    public static final int MARK_TICKS = 60;

    /** rate = 1.4 + 0.4 × clamp(exp, 0, 1). */
    public static final float MIN_RATE = 1.4F;
    public static final float MAX_RATE = 1.8F;

    /**
     * Skill exp derived from the max CP, clamped to [0, 1]. A non-positive baseline or a NaN
     * max CP gives 0.
     *
     * @param totalMaxCp the CP max ({@code getMaxCP()}), not the current CP.
     * @param initCpLevel5 the initial CP at level 5
     */
    public static float exp(float totalMaxCp, float initCpLevel5) {
        // This check is needed because clamping a NaN yields NaN, not a value in [0, 1]. A
        // non-positive baseline would make the division meaningless.
        if (initCpLevel5 <= 0.0F || Float.isNaN(totalMaxCp)) {
            return 0.0F;
        }
        // Example: a max CP of half the level 5 initial CP gives 0.5, and anything at or above the
        // baseline gives 1.
        return Math.clamp(totalMaxCp / initCpLevel5, 0.0F, 1.0F);
    }

    /**
     * rate = 1.4 + 0.4 × clamp(exp, 0, 1): exp=0 → 1.4, exp=1 → 1.8.
     */
    public static float rate(float exp) {
        // The value is clamped again so callers passing any exp stay within [MIN_RATE, MAX_RATE].
        // Example: exp 0.5 gives 1.6.
        float e = Math.clamp(exp, 0.0F, 1.0F);
        return MIN_RATE + (MAX_RATE - MIN_RATE) * e;
    }
}
