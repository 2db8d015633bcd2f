package com.bribevan.ability.electromaster;

import com.bribevan.ability.common.TunnelRules;

import java.util.List;
import java.util.function.DoubleSupplier;

/**
 * [超电磁炮] 纯数值层（无 MC 依赖）：数值 / 经验 / 射线几何。
 *
 * <p>几何与穿透计算委托 {@link TunnelRules}，此处提供超电磁炮的固定参数。</p>
 */
public final class RailgunRules {

    private RailgunRules() {}

    // ── 固定参数 ──────────────────────────────────────────
    /** 扫掠圆盘半径。 */
    public static final double RADIUS = 2.0;
    /** 光束命中判定半径（{@link #inBeam} 圆柱半径）。 */
    public static final double HIT_RADIUS = 2.4;
    /** 射击范围（格），亦作 {@link #inBeam} 圆柱长度。 */
    public static final double RANGE = 50.0;
    /** 最大步数。 */
    public static final int MAX_STEPS = 50;
    /** 首步索引。 */
    public static final int FIRST_STEP = 1;
    /** 扫掠网格步长。 */
    public static final double GRID_STEP = 0.9;
    /** 持续时长（tick）。 */
    public static final int HOLD_TICKS = 20;
    /** 视为不可破坏的方块硬度。 */
    public static final double UNBREAKABLE_HARDNESS = 233333.0;
    /** 反射伤害。 */
    public static final float REFLECT_DAMAGE = 14.0f;

    public static final float EXP_HIT = 0.01f;       // 命中实体
    public static final float EXP_EMPTY = 0.005f;    // 未打中实体

    // ── 对外 tuning 入口 ─────────────────────────────────────────────────

    /** CP 消耗线性内插：200 → 450。 */
    public static float cpCost(float exp) {
        // CP cost rises with exp while the overload cost falls. At exp 0.5 this is 325 CP and 150
        // overload.
        return ArcGenRules.lerp(200, 450, exp);
    }

    /** 过载消耗线性内插：180 → 120。 */
    public static float overloadCost(float exp) {
        return ArcGenRules.lerp(180, 120, exp);
    }

    /** 冷却（tick）线性内插：300 → 160。 */
    public static int cooldownTicks(float exp) {
        // The result is truncated to int. Exp 0.5 gives 230 ticks.
        return (int) ArcGenRules.lerp(300, 160, exp);
    }

    /** 伤害线性内插：60 → 110。 */
    public static float damage(float exp) {
        // Exp 0.5 gives 85.
        return ArcGenRules.lerp(60, 110, exp);
    }

    /** 能量线性内插：900 → 2000。 */
    public static float energy(float exp) {
        // Exp 0.5 gives 1450.
        return ArcGenRules.lerp(900, 2000, exp);
    }

    /** 每发固定经验增量：命中实体 0.01f / 未命中 0.005f。 */
    public static float expGain(boolean hitLiving) {
        // The gain per shot is constant and not scaled by exp, so hitting gives twice the gain of
        // a miss.
        return hitLiving ? EXP_HIT : EXP_EMPTY;
    }

    /** 单条线的穿透能量，委托 {@link TunnelRules#lineEnergy}。 */
    public static double lineEnergy(double total, int lines, double roll) {
        return TunnelRules.lineEnergy(total, lines, roll);
    }

    /** 有效硬度，委托 {@link TunnelRules#effectiveHardness}。 */
    public static double effectiveHardness(double hardness) {
        return TunnelRules.effectiveHardness(hardness);
    }

    /** 点是否在光束圆柱内（长 {@link #RANGE}、半径 {@link #HIT_RADIUS}）。 */
    public static boolean inBeam(double along, double perpendicular) {
        // along and perpendicular are the t and u values returned by axisDistances for the same
        // origin and direction.
        return TunnelRules.inCylinder(along, perpendicular, RANGE, HIT_RADIUS);
    }

    /** 与 dir 垂直的两条轴。{@link TunnelRules#perpendicularAxes} 别名。 */
    public static TunnelRules.Vec[] perpendicularAxes(TunnelRules.Vec dir) {
        return TunnelRules.perpendicularAxes(dir);
    }

    /** 半径 {@link #RADIUS} 的横切圆盘点。{@link TunnelRules#discPoints} 别名。 */
    public static List<TunnelRules.Vec> discPoints(TunnelRules.Vec origin, TunnelRules.Vec dir, DoubleSupplier roll) {
        // A roll supplier is taken so the disc can vary per shot.
        return TunnelRules.discPoints(origin, dir, RADIUS, roll);
    }

    /** 半径 {@link #RADIUS} 的扫掠线起点。{@link TunnelRules#lineStarts} 别名。 */
    public static List<TunnelRules.Cell> lineStarts(TunnelRules.Vec origin, TunnelRules.Vec dir, DoubleSupplier roll) {
        return TunnelRules.lineStarts(origin, dir, RADIUS, roll);
    }

    /** 沿 dir 的逐格枚举。{@link TunnelRules#line} 别名。 */
    public static List<TunnelRules.Cell> line(TunnelRules.Cell start, TunnelRules.Vec dir, int maxSteps) {
        return TunnelRules.line(start, dir, maxSteps);
    }

    /**
     * 点沿 dir 的沿向位置与到轴垂距。{@link TunnelRules#axisDistances} 别名。
     *
     * @return {@code {t, u}}：t = 沿向距离，u = 到轴的垂距
     */
    public static double[] axisDistances(TunnelRules.Vec origin, TunnelRules.Vec dir, TunnelRules.Vec point) {
        return TunnelRules.axisDistances(origin, dir, point);
    }
}
