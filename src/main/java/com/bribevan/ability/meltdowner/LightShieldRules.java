/*
 * Numeric rules for Light Shield: lerp maps skill experience from 0 to 1 onto costs, duration and
 * damage; the angle helpers decide whether an offset lies in the front cone; absorb caps how much
 * damage is removed.
 */
package com.bribevan.ability.meltdowner;

/**
 * Pure rules for Light Shield: the shield absorbs harm coming from the front
 * while damaging targets within 3 blocks in front of the user.
 */
public final class LightShieldRules {

    public static final int ACTION_INTERVAL = 18;
    public static final double TOUCH_RADIUS = 3.0D;
    public static final double CONE_DEG = 60.0D;
    public static final int SLOW_TICKS = 100;
    public static final int SLOW_AMPLIFIER = 1;
    public static final float EXP_ABSORB = 0.001f;
    public static final float EXP_TOUCH = 0.001f;
    public static final float EXP_TICK = 0.000001f;

    private LightShieldRules() {
    }

    public static float lerp(float a, float b, float exp) {
        return a + (b - a) * exp;
    }

    public static float initialOverload(float exp) {
        return lerp(110f, 60f, exp);
    }

    public static float cpPerTick(float exp) {
        return lerp(9f, 4f, exp);
    }

    public static int maxTicks(float exp) {
        // At exp 0 the limit is 120 ticks and at exp 1 it is 180; isOver is strict, so the shield
        // ends when the counter reaches 121 at exp 0.
        return (int) lerp(120f, 180f, exp);
    }

    public static float absorbAmount(float exp) {
        return lerp(15f, 50f, exp);
    }

    public static float touchDamage(float exp) {
        return lerp(2f, 6f, exp);
    }

    public static float actionCp(float exp) {
        return lerp(50f, 30f, exp);
    }

    public static float actionOverload(float exp) {
        return lerp(5f, 3f, exp);
    }

    public static int cooldown(float exp, int ticks) {
        // Scales with the ticks held: 100 ticks gives 200 at exp 0, 150 at exp 0.5 and 100 at exp
        // 1.
        return (int) lerp(ticks * 2f, ticks, exp);
    }

    public static boolean isOver(int ticks, float exp) {
        return ticks > maxTicks(exp);
    }

    /** The shield absorbs at most once per {@link #ACTION_INTERVAL} ticks. */
    public static boolean intervalElapsed(int now, int lastAbsorb) {
        // The long cast matters for the first absorb: with lastAbsorb at Integer.MIN_VALUE and now
        // 0, the long difference is 2147483648 > 18, while int arithmetic would overflow to a
        // negative value and refuse.
        return (long) now - lastAbsorb > ACTION_INTERVAL;
    }

    /** Degrees for a horizontal vector using Minecraft's yaw convention. */
    public static double yawTowards(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static double wrapDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so the two corrections bring results into [-180,
        // 180): 270 becomes -90, and -190 becomes 170.
        double result = degrees % 360.0D;
        if (result >= 180.0D) {
            result -= 360.0D;
        }
        if (result < -180.0D) {
            result += 360.0D;
        }
        return result;
    }

    public static boolean inCone(double dx, double dz, double headYaw) {
        if (dx * dx + dz * dz < 1.0e-8D) {
            return true;
        }
        // The comparison is strict against 60 on each side, so the cone spans just under 120
        // degrees.
        return Math.abs(wrapDegrees(yawTowards(dx, dz) - headYaw)) < CONE_DEG;
    }

    public static float absorb(float damage, float amount) {
        return damage - Math.min(damage, Math.max(amount, 0f));
    }
}
