/*
 * Supplies dir_blast's numbers: fixed ranges, hold windows and knockback constants, plus costs,
 * damage, cooldown, break chance and hardness limit scaled by experience. Scaled values go through
 * lerp, where exp 0 yields the first bound. Overload and cooldown take their max first, so they
 * shrink as experience rises. It also builds the list of block offsets to break and computes the
 * knockback velocity, leaving all world access to the caller.
 */
package com.bribevan.ability.vecmanip;

import java.util.ArrayList;
import java.util.List;

/**
 * 定向爆破 (dir_blast) 的数值规则：蓄力后松开，在命中点造成范围伤害、击退并按概率破坏方块。
 * 各项数值随技能经验在两端之间线性插值。
 */
public final class DirBlastRules {

    /** 客户端接受的蓄力窗口：> MIN_TICKS 且 < MAX_TICKS。 */
    public static final int MIN_TICKS = 6;
    /**
     * With these bounds the client window is 7 through 49 held ticks, and the server window is 5
     * through 51.
     */
    public static final int MAX_TICKS = 50;
    /** 服务端判定蓄力窗口时两端各放宽的 tick 数。 */
    public static final int TOLERANCE_TICKS = 2;
    /** 按住超过该 tick 数强制终止。 */
    public static final int TIMEOUT_TICKS = 200;
    /** 目标射线长度。 */
    public static final double TARGET_RANGE = 4.0;
    /** 范围伤害半径。 */
    public static final double DAMAGE_RADIUS = 3.0;
    /** 破坏范围：偏移量平方和不超过该值的方块格。 */
    public static final int CELL_DIST_SQ = 6;
    /** 击退速度大小。 */
    public static final double PUSH = 1.2;
    /** 击退方向的竖直分量（归一化前）。 */
    public static final double LOFT = 0.4;
    /** 击退前把实体抬高的距离。 */
    public static final double LIFT = 0.1;
    /** 命中实体时获得的经验；只破坏了方块时获得 EXP_BLOCKS_ONLY。 */
    public static final float EXP_HIT = 0.0025f;
    public static final float EXP_BLOCKS_ONLY = 0.0012f;
    /** 音效音量。 */
    public static final float SOUND_VOLUME = 0.5f;

    /** 除第一格外，最多再为这么多格发送破坏粒子。 */
    public static final int MAX_PARTICLE_CELLS = 6;

    private static final float OVERLOAD_MIN = 30f;
    private static final float OVERLOAD_MAX = 50f;
    private static final float CP_MIN = 160f;
    private static final float CP_MAX = 200f;
    private static final int COOLDOWN_MIN = 50;
    private static final int COOLDOWN_MAX = 80;
    private static final float DAMAGE_MIN = 10f;
    private static final float DAMAGE_MAX = 25f;
    private static final float BREAK_PROB_MIN = 0.50f;
    private static final float BREAK_PROB_MAX = 0.80f;

    private DirBlastRules() {
    }

    public static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    public static float cp(float exp) {
        return lerp(CP_MIN, CP_MAX, exp);
    }

    public static float overload(float exp) {
        return lerp(OVERLOAD_MAX, OVERLOAD_MIN, exp);
    }

    public static int cooldownTicks(float exp) {
        // Truncates toward zero; exp 0.5 gives 80 - 15 = 65.
        return (int) lerp(COOLDOWN_MAX, COOLDOWN_MIN, exp);
    }

    public static float damage(float exp) {
        return lerp(DAMAGE_MIN, DAMAGE_MAX, exp);
    }

    /** 中心格以外每格被破坏的概率。 */
    public static double breakProb(float exp) {
        return lerp(BREAK_PROB_MIN, BREAK_PROB_MAX, exp);
    }

    /** 可破坏方块的硬度上限，随经验分三档。 */
    public static float hardnessLimit(float exp) {
        // Three tiers: below 0.25 the limit is 2.9, from 0.25 up to 0.5 it is 25, and 0.5 or more
        // gives 55.
        if (exp < 0.25f) {
            return 2.9f;
        }
        return exp < 0.5f ? 25.0f : 55.0f;
    }

    /** 硬度为负（不可破坏）的方块不破坏。 */
    public static boolean canBreak(float hardness, float exp) {
        // Example: hardness 3.0 at exp 0.1 fails because the limit is 2.9.
        return 0f <= hardness && hardness <= hardnessLimit(exp);
    }

    /** 经验满时掉落方块本身而不是普通掉落物。 */
    public static boolean dropsBlockItself(float exp) {
        return exp >= 1.0f;
    }

    public static boolean holdAccepted(int heldTicks) {
        return MIN_TICKS < heldTicks && heldTicks < MAX_TICKS;
    }

    /** 服务端窗口两端各放宽 TOLERANCE_TICKS。 */
    public static boolean serverHoldAccepted(int serverTicks) {
        return MIN_TICKS - TOLERANCE_TICKS < serverTicks && serverTicks < MAX_TICKS + TOLERANCE_TICKS;
    }

    public static float expGain(boolean hitEntity, boolean brokeBlock) {
        // An entity hit outranks broken blocks, and with neither there is no experience.
        return hitEntity ? EXP_HIT : brokeBlock ? EXP_BLOCKS_ONLY : 0f;
    }

    /** 破坏范围内的偏移量列表，中心格排在第一位。 */
    public static List<int[]> cells() {
        // The centre goes first because the caller never rolls for the first entry; the loop skips
        // it so it is not added twice.
        List<int[]> result = new ArrayList<>();
        result.add(new int[]{0, 0, 0});
        // Within the 5x5x5 cube, at most one axis can be ±2 for the squared sum to stay at 6 or
        // under. The list therefore holds 81 offsets: 27 with every axis in -1..1, and 54 with one
        // axis at ±2.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if ((x == 0 && y == 0 && z == 0)
                            || x * x + y * y + z * z > CELL_DIST_SQ) {
                        continue;
                    }
                    result.add(new int[]{x, y, z});
                }
            }
        }
        return result;
    }

    /**
     * 从爆炸中心指向实体的水平方向加上 LOFT 的竖直分量，归一化后乘以 PUSH。
     * 实体离中心水平距离小于 0.5 时改用视线水平方向。
     */
    public static double[] knockback(double centerX, double centerZ,
                                     double entityX, double entityZ,
                                     double lookX, double lookZ) {
        double dx = entityX - centerX;
        double dz = entityZ - centerZ;
        double d = Math.sqrt(dx * dx + dz * dz);
        // An entity almost on the centre has no usable direction of its own, so the look direction
        // is used instead. If that is also nearly zero, as when looking straight up or down, the
        // push is straight up.
        if (d < 0.5) {
            dx = lookX;
            dz = lookZ;
            d = Math.sqrt(dx * dx + dz * dz);
        }
        if (d < 1.0e-6) {
            return new double[]{0, PUSH, 0};
        }
        dx /= d;
        dz /= d;
        // Worked example: centre (0,0) and entity (3,4) give unit (0.6,0.8). Then l = sqrt(1.16) ≈
        // 1.077, giving about (0.668, 0.446, 0.891), a vector of length PUSH.
        double l = Math.sqrt(1.0 + LOFT * LOFT);
        return new double[]{dx / l * PUSH, LOFT / l * PUSH, dz / l * PUSH};
    }
}
