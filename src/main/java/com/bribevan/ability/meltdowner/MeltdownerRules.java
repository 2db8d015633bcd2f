package com.bribevan.ability.meltdowner;

/**
 * Static rules for MELTDOWNER: linear interpolation of the parameters across [exp0=0, exp5=1],
 * plus charge time and the over-tolerance check.
 * <p>
 * Charge: the beam fires on release after at least {@link #MIN_TICKS}; the charge rate (0.8-1.2)
 * grows up to {@link #MAX_TICKS}. Holding past {@link #TOLERANCE_TICKS} cancels the charge.
 */
public final class MeltdownerRules {

    private MeltdownerRules() {
    }

    /**
     * exp is used as given, not clamped; values outside [0, 1] extrapolate past both ends.
     * Example: lerp(10, 15, 0.5) = 12.5.
     */
    public static float lerp(float e0, float e5, float exp) {
        return e0 + (e5 - e0) * exp;
    }

    /** Min/max charge ticks (1-2s) and the tolerance limit (5s). */
    public static final int MIN_TICKS = 20;
    public static final int MAX_TICKS = 40;
    public static final int TOLERANCE_TICKS = 100;
    public static final double RANGE = 50.0D;
    /** Upper limit of tunnel steps per shot. */
    public static final int MAX_STEPS = 50;
    /** Movement slow per charge tick (-1% per tick). */
    public static final double SLOW_PER_TICK = 0.01D;

    /** Charge ticks clamped to [MIN_TICKS, MAX_TICKS]. */
    public static int chargeTicks(int ticks) {
        // A release before MIN_TICKS still counts as MIN_TICKS here. Anything past MAX_TICKS
        // counts as MAX_TICKS, so holding from 41 to 100 ticks adds no output.
        return Math.clamp(ticks, MIN_TICKS, MAX_TICKS);
    }

    /** Whether a release after this many ticks fires the beam. */
    public static boolean canFire(int ticks) {
        // Both ends are inclusive. A release at exactly TOLERANCE_TICKS still fires, because
        // isOverTolerance only trips above it.
        return ticks >= MIN_TICKS && ticks <= TOLERANCE_TICKS;
    }

    public static boolean isOverTolerance(int ticks) {
        return ticks > TOLERANCE_TICKS;
    }

    /** Output rate from the clamped charge: 0.8 at MIN_TICKS up to 1.2 at MAX_TICKS. */
    public static float rate(int ticks) {
        // The divisor 20 equals MAX_TICKS - MIN_TICKS and must follow those constants. Example: 30
        // ticks gives (30 - 20) / 20 = 0.5, so the rate is 1.0.
        return lerp(0.8F, 1.2F, (chargeTicks(ticks) - MIN_TICKS) / 20.0F);
    }

    /** CP consumed per tick while charging (exp 0 → 10, exp 5 → 15). */
    public static float cpPerTick(float exp) {
        return lerp(10.0F, 15.0F, exp);
    }

    /** Initial overload when pressing the key (exp 0 → 200, exp 5 → 170). */
    public static float initialOverload(float exp) {
        return lerp(200.0F, 170.0F, exp);
    }

    /** Beam radius (exp 0 → 2, exp 5 → 3). */
    public static double radius(float exp) {
        return lerp(2.0F, 3.0F, exp);
    }

    /** Charge shot energy: {@code rate × lerp(300,700,exp)}. */
    public static double energy(float exp, int chargeTicks) {
        // Example: a full charge at exp 0 gives 1.2 × 300 = 360.
        return rate(chargeTicks) * lerp(300.0F, 700.0F, exp);
    }

    /** Direct damage = {@code rate × lerp(18,50,exp)}. */
    public static float damage(float exp, int chargeTicks) {
        // Example: a minimum charge at exp 0 gives 0.8 × 18 = 14.4, and a full charge at exp 1
        // gives 1.2 × 50 = 60.
        return rate(chargeTicks) * lerp(18.0F, 50.0F, exp);
    }

    /**
     * CD in ticks: base seconds = {@code rate × lerp(15,7,exp)}, mul 20 → ticks.
     * (Full charge at exp 0 = 18s)
     */
    public static int cooldown(float exp, int chargeTicks) {
        // The float result is truncated toward zero when cast to int.
        return (int) (rate(chargeTicks) * 20.0F * lerp(15.0F, 7.0F, exp));
    }

    /** Skill exp gain (proportional to output rate). */
    public static float expGain(int chargeTicks) {
        return 0.002F * rate(chargeTicks);
    }

    /**
     * Movement slow while charging: -1% per tick, capped at -100%.
     * @return movement_speed multiplier ∈ [-1, 0]
     */
    public static double slowAmount(int chargeTicks) {
        // Negative ticks count as 0. Example: 50 ticks gives -0.5, and 100 ticks or more gives
        // -1.0. With ADD_MULTIPLIED_TOTAL, -1.0 scales speed to zero.
        return -Math.min(1.0D, Math.max(0, chargeTicks) * SLOW_PER_TICK);
    }

    /** Damage dealt back when the beam is reflected: half of {@code lerp(20,50,exp)}. */
    public static float reflectDamage(float exp) {
        // Example: exp 0 gives 10 and exp 1 gives 25. This does not depend on the charge.
        return 0.5F * lerp(20.0F, 50.0F, exp);
    }
}
