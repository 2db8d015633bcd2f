/*
 * Holds the pure numbers behind the scatter bomb: cost and damage scaling by experience, the tick
 * schedule for payments, ball spawns and self-destruct, the auto-aim share, and the random cone
 * used for balls that are not auto-aimed. ScatterBombSkill calls these with its own tick counter
 * and experience.
 */
package com.bribevan.ability.meltdowner;

/**
 * 散射电子弹的数值、时机和方向扰动 (纯函数).
 */
public final class ScatterBombRules {

    /** 最多绽放的球数 */
    public static final int MAX_BALLS = 7;
    /** 第一颗球在第 20 拍出现 */
    public static final int FIRST_BALL_TICK = 20;
    /**
     * Spacing between ball spawns; with the first spawn at 20 and the last at 80, the schedule
     * yields exactly seven spawn ticks, matching MAX_BALLS.
     */
    public static final int BALL_INTERVAL = 10;
    /** 按住期间支付 CP 的最后一拍 */
    public static final int MAX_CP_TICKS = 80;
    /** 自爆拍 */
    public static final int BLOW_TICK = 200;

    /** 自爆对自身的伤害 */
    public static final float SELF_DAMAGE = 6f;

    /** 每次命中获得的经验 */
    public static final float EXP_PER_BALL = 0.001f;

    /** 散射半角与射程 */
    public static final double SCATTER_DEG = 12.5;
    public static final double RANGE_A = 15;
    public static final double RANGE_B = 15;

    /** 自动瞄准: 半径 5, 经验需高于 0.5 */
    public static final double AUTO_RADIUS = 5;
    public static final float AUTO_EXP = 0.5f;

    private ScatterBombRules() {}

    /* ---------- 线性插值 ---------- */

    public static float lerp(float lo, float hi, float exp) {
        // exp 0 gives lo and exp 1 gives hi. At exp 0.5, the initial overload is 70, CP per tick
        // is 4.5 and damage is 7. Values of exp outside 0..1 extrapolate.
        return lo + (hi - lo) * exp;
    }

    public static float initialOverload(float exp) {
        return lerp(80f, 60f, exp);
    }

    public static float cpPerTick(float exp) {
        return lerp(3f, 6f, exp);
    }

    public static float damage(float exp) {
        return lerp(5f, 9f, exp);
    }

    /* ---------- 时机表 ---------- */

    /** 这拍该绽放一颗? 20, 30, 40, 50, 60, 70, 80 */
    public static boolean canSpawnBall(int ticks) {
        return ticks >= FIRST_BALL_TICK
                && ticks <= MAX_CP_TICKS
                && ticks % BALL_INTERVAL == 0;
    }

    /** 这拍是否需要支付 CP */
    public static boolean paysCp(int ticks) {
        return ticks >= 1 && ticks <= MAX_CP_TICKS;
    }

    /** 自爆的那一拍 */
    public static boolean isBlowTick(int ticks) {
        return ticks >= BLOW_TICK;
    }

    /**
     * 自动瞄准的球数: 经验高于 AUTO_EXP 时按经验比例, 否则为 0.
     */
    public static int autoCount(int balls, float exp) {
        // The comparison is strict and the product truncates: 7 balls at exp 0.6 gives 4, while
        // exp 0.5 gives 0.
        return exp > AUTO_EXP ? (int) (balls * exp) : 0;
    }

    /** 经验 = 0.001 × 命中次数 */
    public static float expGain(int hits) {
        return EXP_PER_BALL * hits;
    }

    /* ---------- 方向扰动 ---------- */

    /**
     * 在视线上叠加水平和竖直两个方向的随机偏移, 偏移角在 ±SCATTER_DEG 内.
     *
     * @param look normalized 视线, 返回值同样 normalized
     */
    public static double[] scatterDirection(double[] look, double yawRand, double pitchRand) {
        // 水平轴: 与视线垂直的水平方向; 视线竖直时取 +X
        double hx = -look[2];
        double hz = look[0];
        double l = Math.hypot(hx, hz);
        // Normalizing the horizontal axis keeps the offset angle independent of how steeply the
        // player looks up or down.
        double[] horizontal = l < 1e-6 ? new double[]{1, 0, 0} : new double[]{hx / l, 0, hz / l};
        // 竖直轴: horizontal 叉 look
        double[] invert = {
                horizontal[1] * look[2] - horizontal[2] * look[1],
                horizontal[2] * look[0] - horizontal[0] * look[2],
                horizontal[0] * look[1] - horizontal[1] * look[0]};

        // A random value r maps to an angle of (r - 0.5) * 25 degrees. So r = 0.5 means no shift,
        // and r near 1 approaches tan(12.5°) ≈ 0.22 along that axis.
        double shiftYaw = Math.tan(Math.toRadians((yawRand - 0.5) * 2 * SCATTER_DEG));
        double shiftPitch = Math.tan(Math.toRadians((pitchRand - 0.5) * 2 * SCATTER_DEG));
        double[] d = new double[3];
        double norm = 0;
        for (int i = 0; i < 3; i++) {
            d[i] = look[i] + horizontal[i] * shiftYaw + invert[i] * shiftPitch;
            norm += d[i] * d[i];
        }
        // Both axes are unit length and perpendicular to look, so the norm is at least 1 and the
        // division is never by zero.
        norm = Math.sqrt(norm);
        for (int i = 0; i < 3; i++) d[i] /= norm;
        return d;
    }
}
