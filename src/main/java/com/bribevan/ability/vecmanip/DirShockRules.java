/*
 * Supplies dir_shock's numbers: CP, overload, cooldown and damage scaled by experience through
 * lerp, the hold windows for client and server, and the knockback velocity. Overload and cooldown
 * pass their max first, so they drop as experience grows. At exp 0.25 or more, the strong
 * knockback replaces the target's current velocity.
 */
package com.bribevan.ability.vecmanip;

/**
 * 定向冲击 (dir_shock) 的数值规则：蓄力后松开，对近处目标造成伤害并击退。
 * 各项数值随技能经验在两端之间线性插值；经验达到 STRONG_EXP 后击退增强。
 */
public final class DirShockRules {

    /** 客户端接受的蓄力窗口：> MIN_TICKS 且 < MAX_TICKS。 */
    public static final int MIN_TICKS = 6;
    /**
     * The client window is 7 through 49 held ticks, and the server window is 5 through 51.
     */
    public static final int MAX_TICKS = 50;
    /** 服务端判定蓄力窗口时两端各放宽的 tick 数。 */
    public static final int TOLERANCE_TICKS = 2;
    /** 按住超过该 tick 数强制终止。 */
    public static final int TIMEOUT_TICKS = 200;
    /** 目标距离。 */
    public static final double REACH = 3.0;
    /** 命中时获得的经验。 */
    public static final float EXP_HIT = 0.0035f;
    /** 基础击退速度大小。 */
    public static final double PUSH = 0.24;
    /** 强击退速度大小。 */
    public static final double STRONG_PUSH = 0.7;
    /** 强击退方向的额外竖直偏移。 */
    public static final double LOFT = 0.6;
    /** 击退前把目标抬高的距离。 */
    public static final double LIFT = 0.1;
    /** 启用强击退所需的经验。 */
    public static final float STRONG_EXP = 0.25f;
    /** 音效音量。 */
    public static final float SOUND_VOLUME = 0.5f;

    private static final float CP_MIN = 50f;
    private static final float CP_MAX = 100f;
    private static final float OVER_MIN = 12f;
    private static final float OVER_MAX = 18f;
    private static final int COOL_MIN = 20;
    private static final int COOL_MAX = 60;
    private static final float DMG_MIN = 7f;
    private static final float DMG_MAX = 15f;

    private DirShockRules() {
    }

    static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    public static float cp(float exp) {
        return lerp(CP_MIN, CP_MAX, exp);
    }

    public static float overload(float exp) {
        return lerp(OVER_MAX, OVER_MIN, exp);
    }

    public static int cooldownTicks(float exp) {
        // Truncating cast: exp 0.5 gives 60 - 20 = 40, and exp 1 gives 20.
        return (int) lerp(COOL_MAX, COOL_MIN, exp);
    }

    public static float damage(float exp) {
        return lerp(DMG_MIN, DMG_MAX, exp);
    }

    public static boolean knockbackEnabled(float exp) {
        return exp >= STRONG_EXP;
    }

    public static boolean holdAccepted(int ticks) {
        return MIN_TICKS < ticks && ticks < MAX_TICKS;
    }

    /** 服务端窗口两端各放宽 TOLERANCE_TICKS。 */
    public static boolean serverHoldAccepted(int ageInTicks) {
        return MIN_TICKS - TOLERANCE_TICKS < ageInTicks && ageInTicks < MAX_TICKS + TOLERANCE_TICKS;
    }

    /**
     * 强击退启用时，速度改为玩家头部指向目标头部（竖直加 LOFT）的方向乘以 STRONG_PUSH；
     * 之后总要叠加玩家脚部指向目标脚部的方向乘以 PUSH。
     */
    public static double[] knockbackVelocity(double[] playerHead, double[] targetHead, double[] playerFeet,
            double[] targetFeet, double[] currentVelocity, float exp) {
        // Cloned so the caller's array is left unchanged. Below STRONG_EXP the result is
        // currentVelocity plus the basic push.
        double[] result = currentVelocity.clone();
        // Strong mode overwrites the current velocity rather than adding to it. Example with heads
        // level and offset (3, 0, 4): (3, 0.6, 4) has length about 5.036, giving roughly (0.417,
        // 0.083, 0.556).
        if (knockbackEnabled(exp)) {
            double[] strong = normalized(
                    targetHead[0] - playerHead[0],
                    targetHead[1] - playerHead[1] + LOFT,
                    targetHead[2] - playerHead[2]);
            for (int i = 0; i < 3; i++) {
                result[i] = strong[i] * STRONG_PUSH;
            }
        }
        // The basic term for a feet offset of (3, 0, 4) is (0.144, 0, 0.192), so the strong
        // example above ends near (0.561, 0.083, 0.748).
        double[] basic = normalized(
                targetFeet[0] - playerFeet[0],
                targetFeet[1] - playerFeet[1],
                targetFeet[2] - playerFeet[2]);
        for (int i = 0; i < 3; i++) {
            result[i] += basic[i] * PUSH;
        }
        return result;
    }

    /** 长度过小时返回零向量。 */
    private static double[] normalized(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // Coincident points give a zero vector, so that term adds nothing instead of dividing by
        // zero.
        if (length < 1.0e-6) {
            return new double[]{0.0, 0.0, 0.0};
        }
        return new double[]{x / length, y / length, z / length};
    }
}
