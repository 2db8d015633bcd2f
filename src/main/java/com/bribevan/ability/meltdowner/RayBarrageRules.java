package com.bribevan.ability.meltdowner;

/**
 * Static rules for the ray barrage: linear interpolation of the parameters across
 * exp [0, 1] plus the fan geometry.
 */
public final class RayBarrageRules {

    private RayBarrageRules() {
    }

    public static float lerp(float e0, float e5, float exp) {
        return e0 + (e5 - e0) * exp;
    }

    /** Raycast range. */
    public static final double RANGE = 20.0D;

    /** Exp gained per shot that hurts someone. */
    public static final float EXP_GAIN = 0.005F;

    /**
     * The fan's half-angles relative to the aim direction: horizontal (yaw) and vertical (pitch).
     */
    public static final double FAN_HALF_YAW = 55.0D;
    /**
     * The vertical half-angle is half of the horizontal one.
     */
    public static final double FAN_HALF_PITCH = 27.5D;
    /** Fan ray count band. */
    public static final int FAN_RAYS_MIN = 25;
    public static final int FAN_RAYS_MAX = 29;
    /** Fan spread band. */
    public static final double FAN_SPREAD_MIN = 50.0D;
    public static final double FAN_SPREAD_MAX = 60.0D;
    /** Fan ray length. */
    public static final double FAN_RAY_LENGTH = 15.0D;

    public static float cp(float exp) {
        return lerp(450.0F, 380.0F, exp);
    }

    public static float overload(float exp) {
        return lerp(300.0F, 140.0F, exp);
    }

    public static int cooldown(float exp) {
        // Truncated toward zero. Example: exp 0.5 gives 70 ticks.
        return (int) lerp(100.0F, 40.0F, exp);
    }

    public static float damageFan(float exp) {
        return lerp(10.0F, 18.0F, exp);
    }

    public static float damageDirect(float exp) {
        return lerp(25.0F, 60.0F, exp);
    }

    /** Exp is only gained when the shot hurt someone. */
    public static float expGain(boolean hurtSomeone) {
        return hurtSomeone ? EXP_GAIN : 0.0F;
    }

    /**
     * Wrap a degree delta into (-180, 180].
     */
    public static double wrapDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so both directions need correcting. Examples:
        // -190 → 170, 540 → 180, and -180 → 180.
        double d = degrees % 360.0D;
        if (d > 180.0D) {
            d -= 360.0D;
        } else if (d <= -180.0D) {
            d += 360.0D;
        }
        return d;
    }

    /** Yaw of a direction: +X = -90, +Z = 0. */
    public static double yawOf(double dx, double dz) {
        // Uses Minecraft's yaw convention, in which -Z is 180.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch of a direction: +Y = -90, horizontal = 0. */
    public static double pitchOf(double dx, double dy, double dz) {
        // Looking up gives a negative pitch. The result stays within [-90, 90].
        return Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
    }

    /**
     * Whether the point {@code (tx, ty, tz)} lies inside the fan from origin {@code (ox, oy, oz)}
     * aimed at {@code yaw}/{@code pitch}: within range (and not at the origin) and within both
     * half-angles.
     */
    public static boolean isInFan(double ox, double oy, double oz, double yaw, double pitch,
                                  double tx, double ty, double tz,
                                  double halfYaw, double halfPitch, double range) {
        double dx = tx - ox;
        double dy = ty - oy;
        double dz = tz - oz;
        double distSqr = dx * dx + dy * dy + dz * dz;
        // Points at the origin have no defined direction. Squared distances are compared to avoid
        // a square root.
        if (distSqr < 1.0E-8D || distSqr > range * range) {
            return false;
        }
        // The yaw difference is wrapped so that aims near ±180 compare correctly. Pitch needs no
        // wrap because both pitches lie within [-90, 90].
        double yawDelta = Math.abs(wrapDegrees(yawOf(dx, dz) - yaw));
        double pitchDelta = Math.abs(pitchOf(dx, dy, dz) - pitch);
        // Both half-angle boundaries are inclusive.
        return yawDelta <= halfYaw && pitchDelta <= halfPitch;
    }

    public static boolean isInFan(double ox, double oy, double oz, double yaw, double pitch,
                                  double tx, double ty, double tz) {
        // The defaults use RANGE (20), not FAN_RAY_LENGTH (15).
        return isInFan(ox, oy, oz, yaw, pitch, tx, ty, tz,
            FAN_HALF_YAW, FAN_HALF_PITCH, RANGE);
    }
}
