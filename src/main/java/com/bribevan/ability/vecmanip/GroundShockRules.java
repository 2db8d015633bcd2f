/*
 * Holds the side-effect-free rules for the ground shock skill, so they can run with no world at
 * all. Every cost, damage, step count and cooldown is a straight line over skill experience. The
 * geometry helpers turn a horizontal view direction into integer cell offsets. `line` gives the
 * path along the main axis and `lateral` gives offsets across it. `underFeet` decides whether a
 * cell lies in the support layer under a hitbox. GroundShockSkill supplies world data and applies
 * the results.
 */
package com.bribevan.ability.vecmanip;

import java.util.ArrayList;
import java.util.List;

/**
 * 地击的纯规则：数值曲线、路径形状与判定。
 */
public final class GroundShockRules {
    private GroundShockRules() {}

    /** 最短按住时长（tick），短于则不发动。 */
    public static final int MIN_HOLD_TICKS = 5;
    /** 横向扫描偏移（中心 → ±1 → ±2）。 */
    public static final int[] LATERAL_OFFSETS = {0, -1, 1, -2, 2};
    /** 各横向偏移被处理的概率，同 {@link #LATERAL_OFFSETS} 序。 */
    public static final double[] LATERAL_PROBS = {1.0, 0.7, 0.7, 0.3, 0.3};
    /** 每处理一格时尝试破坏中心格的概率。 */
    public static final double GROUND_BREAK_PROB = 0.3;
    /** 每命中一个实体消耗的能量。 */
    public static final double ENTITY_ENERGY = 1.0;
    /** 中心格上方尝试破坏的方块层数。 */
    public static final int COLUMN_HEIGHT = 3;
    /** 每次发动的基础经验。 */
    public static final float EXP_USE = 0.001F;
    /** 每命中一个实体的额外经验。 */
    public static final float EXP_PER_HIT = 0.002F;
    /** 踏地扫可破坏的最大硬度。 */
    public static final float SWEEP_MAX_HARDNESS = 0.6F;
    /** 踏地扫的水平范围下界（相对起点）。 */
    public static final int SWEEP_MIN = -5;
    /** 踏地扫的水平范围上界（相对起点）。 */
    public static final int SWEEP_MAX = 4;
    /** 音效音量。 */
    public static final float SOUND_VOLUME = 0.7F;
    /** 效果数据中格子数上限。 */
    public static final int MAX_EFFECT_CELLS = 150;
    public static final int MAX_SMOKE = 40;
    public static final double SMOKE_PROB = 0.5;
    /** 水平分量低于此值视为竖直视线，不发动。 */
    public static final double MIN_HORIZONTAL = 0.001;

    /**
     * 方块分类及其能量消耗。
     */
    public enum Ground {
        STONE(0.40), GRASS(0.20), FARMLAND(0.10), OTHER(0.50);

        /** 处理该类方块消耗的能量。 */
        public final double energyCost;

        Ground(double energyCost) { this.energyCost = energyCost; }
    }

    /**
     * No clamping: exp 0 yields min, 1 yields max, and values outside 0..1 extrapolate; e.g.
     * lerp(80, 150, 0.5) = 115.
     */
    public static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    /** CP 消耗。 */
    public static float cp(float exp) {
        return lerp(80f, 150f, exp);
    }

    /** 过载。 */
    public static float overload(float exp) {
        // Decreases with experience, from 15 at exp 0 to 10 at exp 1.
        return lerp(15f, 10f, exp);
    }

    public static int cooldownTicks(float exp) {
        // The cast truncates; exp 0.3 gives 80 - 12 = 68 ticks.
        return (int) lerp(80f, 40f, exp);
    }

    /** 路径最大格数。 */
    public static int maxSteps(float exp) {
        // exp 0.5 gives 17.5, truncated to 17 steps.
        return (int) lerp(10f, 25f, exp);
    }

    /** 初始能量。 */
    public static double initialEnergy(float exp) {
        return lerp(60f, 120f, exp);
    }

    /** 命中实体伤害。 */
    public static float damage(float exp) {
        return lerp(4f, 6f, exp);
    }

    /** 击飞竖直速度，random01 取 [0,1)。 */
    public static double launchSpeed(float exp, double random01) {
        // At exp 0 the result lies in [0.48, 0.72); a roll of 0.5 at exp 0 gives 0.75 × 0.8 = 0.6.
        return (0.6D + 0.3D * random01) * lerp(0.8F, 1.3F, exp);
    }

    /** 经验满时启用踏地扫。 */
    public static boolean sweepActive(float exp) {
        return exp >= 1.0f;
    }

    /** 长按门槛（≥{@link #MIN_HOLD_TICKS} 才发动）。 */
    public static boolean holdLongEnough(int ticksAlive) {
        return ticksAlive >= MIN_HOLD_TICKS;
    }

    /** 硬度非负且不超过当前能量方可破坏。 */
    public static boolean canBreak(double currentEnergy, float hardness) {
        // Negative hardness, which unbreakable blocks report, is never breakable; otherwise
        // remaining energy must at least equal the hardness.
        return hardness >= 0f && currentEnergy >= hardness;
    }

    /** 水平格偏移。 */
    public record Offset(int x, int z) {}

    /**
     * 沿水平方向 (dx,dz) 的主轴逐格生成 i=1..steps 的整数偏移。
     *
     * @return 空 = 水平分量过小（{@code < MIN_HORIZONTAL}）
     */
    public static List<Offset> line(double dx, double dz, int steps) {
        // Math.max keeps the capacity legal for negative steps, which then produce an empty list
        // since the loop never runs.
        List<Offset> out = new ArrayList<>(Math.max(steps, 0));
        double ax = Math.abs(dx);
        double az = Math.abs(dz);
        if (Math.max(ax, az) < MIN_HORIZONTAL) {
            return out;
        }
        for (int i = 1; i <= steps; i++) {
            // The dominant axis advances one cell per step and the other axis is scaled and
            // rounded; ties use x. For dx=0.8, dz=0.4, i=3 this gives (3, round(1.5)) = (3, 2).
            if (ax >= az) {
                out.add(new Offset((int) Math.signum(dx) * i, (int) Math.round(i * dz / ax)));
            } else {
                out.add(new Offset((int) Math.round(i * dx / az), (int) Math.signum(dz) * i));
            }
        }
        return out;
    }

    /** 方向 (dx,dz) 的法向 (-dz,dx) 上第 k 格的偏移（归一后取整）。 */
    public static Offset lateral(double dx, double dz, int k) {
        // Normalising makes k a distance in cells regardless of view-vector length. For direction
        // (1, 0), k=-1 gives (0, -1); for a diagonal (0.707, 0.707), k=1 gives (round(-0.707),
        // round(0.707)) = (-1, 1).
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < MIN_HORIZONTAL || k == 0) {
            return new Offset(0, 0);
        }
        double px = -dz / len;
        double pz = dx / len;
        return new Offset((int) Math.round(k * px), (int) Math.round(k * pz));
    }

    /**
     * (x,y,z) 是否位于脚下支撑层内（y == groundY 且在碰撞箱水平投影 [min,max) 内）。
     */
    public static boolean underFeet(int x, int y, int z, int groundY, double minX, double maxX, double minZ, double maxZ) {
        // Subtracting 1e-6 from the max edge keeps a box ending exactly on a block boundary from
        // reaching the next block; maxX 11.0 covers up to x 10, not 11.
        return y == groundY
                && x >= (int) Math.floor(minX) && x <= (int) Math.floor(maxX - 1.0E-6)
                && z >= (int) Math.floor(minZ) && z <= (int) Math.floor(maxZ - 1.0E-6);
    }

}
