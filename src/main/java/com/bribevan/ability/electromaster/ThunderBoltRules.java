/*
 * Pure number rules for the thunder bolt: costs, cooldown and damage scale with exp through
 * ArcGenRules.lerp, and the slow and AoE checks take their random roll or squared distance from
 * the caller.
 */
package com.bribevan.ability.electromaster;

/**
 * 雷击的全部数值与判定。
 * 无状态，副作用全在 {@link ThunderBoltSkill} 里。
 */
public final class ThunderBoltRules {

    /** 直接命中距离。 */
    public static final float RANGE = 20;

    /** AoE 半径。 */
    public static final double AOE_RADIUS = 8;

    /** 减速生效的最低经验。 */
    public static final float SLOW_MIN_EXP = 0.2f;
    /**
     * Compared against a roll in [0, 1), so an 80% chance once above the exp threshold.
     */
    public static final double SLOW_PROB = 0.8;
    /**
     * A Minecraft amplifier of 3, meaning effect level IV.
     */
    public static final int SLOW_AMPLIFIER = 3;
    /** 减速时长：直接命中 2 秒 / AoE 1 秒。 */
    public static final int DIRECT_SLOW_TICKS = 40;
    public static final int AOE_SLOW_TICKS = 20;

    /** 经验：有效命中 / 全脱靶。 */
    public static final float EXP_EFFECTIVE = 0.005f;
    public static final float EXP_EMPTY = 0.003f;

    private ThunderBoltRules() {
    }

    // ==================== 数值曲线 ====================

    /** CP 消耗：280→420，取整。 */
    public static float cpCost(float exp) {
        // Cast to int and then widened to float, so the fraction is dropped: a curve value of
        // 326.7 costs 326.
        return (int) ArcGenRules.lerp(280, 420, exp);
    }

    /** 过载耗能：50→27。 */
    public static float overloadCost(float exp) {
        return ArcGenRules.lerp(50, 27, exp);
    }

    /** 冷却：120→50 tick。 */
    public static int cooldownTicks(float exp) {
        // Truncated toward zero, so cooldowns land on whole ticks.
        return (int) ArcGenRules.lerp(120, 50, exp);
    }

    /** 直接伤害：10→25。 */
    public static float directDamage(float exp) {
        return ArcGenRules.lerp(10, 25, exp);
    }

    /** AoE 伤害：6→15。 */
    public static float aoeDamage(float exp) {
        return ArcGenRules.lerp(6, 15, exp);
    }

    /** 减速判定：经验超过门槛且掷骰小于概率。 */
    public static boolean slownessApplies(float exp, double roll) {
        // Strictly greater: at exactly 0.2 exp the slow never applies.
        return exp > SLOW_MIN_EXP && roll < SLOW_PROB;
    }

    /** 有效命中 0.005，全脱靶 0.003。 */
    public static float expGain(boolean effective) {
        return effective ? EXP_EFFECTIVE : EXP_EMPTY;
    }

    /** 距离平方是否在 AoE 半径内。 */
    public static boolean inAoe(double distanceSqr) {
        // Squared values avoid a square root; the edge counts, so 8 blocks away (64) is inside.
        return distanceSqr <= AOE_RADIUS * AOE_RADIUS;
    }
}
