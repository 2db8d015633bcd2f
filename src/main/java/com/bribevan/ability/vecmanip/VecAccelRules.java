package com.bribevan.ability.vecmanip;

/**
 * Pure tuning model for 방향 가속 (vec_accel).
 *
 * <ul>
 *   <li><b>Charge + speed</b> — holding {@link #MAX_CHARGE} ticks (1 s) reaches
 *       {@link #MAX_VELOCITY} (2.5 blocks/tick); the launch impulse ramps with the
 *       key-down duration via {@link #speed(int)}.</li>
 *   <li><b>Usability</b> — usable with a block within {@link #GROUND_REACH} below the
 *       feet; once 경험치 exceeds {@link #AIR_EXP} it can also be used in mid-air.</li>
 *   <li><b>Cost / cooldown</b> — cost and cooldown both fall as 경험치 rises, from 120
 *       CP to 80 CP and 80 ticks (4 s) to 50 ticks (2.5 s) at max exp.</li>
 * </ul>
 */
public final class VecAccelRules {
    private VecAccelRules() {}

    /** Hold time (ticks → 1 s) to reach full charge. */
    public static final int MAX_CHARGE = 20;

    /** Maximum launch velocity in blocks per tick, reached at full charge. */
    public static final double MAX_VELOCITY = 2.5D;

    /** Degrees subtracted from the look pitch when aiming — a slight upward bias
     *  so plain 방향 가속 doesn't burrow into a level floor. */
    public static final float PITCH_BIAS = 10.0F;

    /** Downward ray length used for the ground / usability check. */
    public static final double GROUND_REACH = 2.0D;

    /** Skill 경험치 gained on a successful launch. */
    public static final float EXP = 0.002F;

    /** Exp threshold above which the skill can also be used in mid-air. */
    public static final float AIR_EXP = 0.5F;

    /** Grace ticks granted to cancel fall damage after launch. */
    public static final int FALL_GUARD_TICKS = 100;

    /** Launch sound volume. */
    public static final float SOUND_VOLUME = 0.5F;

    /**
     * Does not clamp t, so exp outside 0..1 extrapolates past both ends. For example, cp(1.5) is
     * 60.
     */
    static float lerp(float lo, float hi, float t) {
        return lo + (hi - lo) * t;
    }

    /** CP per use — cheaper as mastery rises. */
    public static float cp(float exp) {
        return lerp(120F, 80F, exp);
    }

    /** One-shot Overload cost on use — lighter as mastery rises. */
    public static float overload(float exp) {
        return lerp(30F, 15F, exp);
    }

    /** Cooldown ticks — shorter as mastery rises. */
    public static int cooldownTicks(float exp) {
        // The cast truncates toward zero, so exp 0.75 gives 57.5, which becomes 57 ticks.
        return (int) lerp(80F, 50F, exp);
    }

    /** Charge in ticks, clamped to 0..{@link #MAX_CHARGE}, from how many ticks the key has been held. */
    public static int charge(int heldTicks) {
        // A negative hold count gives 0 and anything past 20 gives 20, so holding longer adds
        // nothing.
        return Math.clamp(heldTicks, 0, MAX_CHARGE);
    }

    /**
     * Launch speed (blocks/tick) for a given charge — ramps over the 1 s charge,
     * peaking at {@link #MAX_VELOCITY} exactly at {@link #MAX_CHARGE}.
     */
    public static double speed(int heldTicks) {
        double t = charge(heldTicks) / (double) MAX_CHARGE;
        // The sine argument stays within 0.4..π/2 rad, so speed only rises with the hold and
        // reaches MAX_VELOCITY at full charge. A zero-tick hold still launches at about
        // sin(0.4) × 2.5 ≈ 0.97 blocks/tick.
        return Math.sin(0.4 + (Math.PI / 2 - 0.4) * t) * MAX_VELOCITY;
    }

    /** Whether 경험치 alone permits use while airborne. */
    public static boolean canUseInAir(float exp) {
        // The comparison is strict, so exp of exactly 0.5 still needs ground below.
        return exp > AIR_EXP;
    }

    /** Whether the launch may fire: grounded, or airborne with a high-enough exp. */
    public static boolean canUse(float exp, boolean blockBelow) {
        return canUseInAir(exp) || blockBelow;
    }

    /**
     * Launch direction from the look angles, as a unit vector `{x, y, z}`. Pitch is
     * biased up by {@link #PITCH_BIAS} so the thrust clears level ground.
     */
    public static double[] direction(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Minecraft pitch is positive when looking down, so subtracting 10° tilts the aim up. At a
        // level look the y part is sin(10°) ≈ 0.17.
        double bent = Math.toRadians(pitchDegrees - PITCH_BIAS);
        double horizontal = Math.cos(bent);
        // Since cos² + sin² = 1 the result has length 1, so callers can scale it by speed
        // directly.
        return new double[]{
                -Math.sin(yaw) * horizontal,
                -Math.sin(bent),
                Math.cos(yaw) * horizontal
        };
    }
}
