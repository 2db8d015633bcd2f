/*
 * Pure numbers and predicates for the electron missile. Costs, damage, targeting range, duration
 * and cooldown are each a linear interpolation over skill experience. The tick rhythm decides when
 * balls spawn and when they fire. pickClosest and isValidTarget work on plain values, so
 * ElectronMissileSkill supplies the distances and entity facts.
 */
package com.bribevan.ability.meltdowner;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * 电子飞弹（Electron Missile）纯规则：
 * 无状态 / 无 MC 类型，把 CP/过载曲线、目标选择谓词（纯布尔）、生成/攻击节律、
 * 最大持续、冷却集中到一处。
 */
public final class ElectronMissileRules {

    /** 按下时的一次性过载消耗。 */
    public static final float OVERLOAD_START = 200;
    public static final int BALL_INTERVAL = 10;
    public static final int ATTACK_INTERVAL = 8;
    public static final int MAX_BALLS = 5;
    /** 每次攻击造成伤害时的经验增益。 */
    public static final float EXP_PER_ATTACK = 0.001f;

    private ElectronMissileRules() {}

    public static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    public static float cpPerTick(float exp) {
        // The cost falls as experience grows. For example, exp 0.5 gives 12 + (5 - 12) * 0.5 = 8.5
        // CP per tick.
        return lerp(12, 5, exp);
    }

    public static float cpPerAttack(float exp) {
        return lerp(60, 25, exp);
    }

    public static float overloadPerAttack(float exp) {
        return lerp(9, 4, exp);
    }

    public static float damage(float exp) {
        return lerp(10, 18, exp);
    }

    public static double range(float exp) {
        return lerp(5, 13, exp);
    }

    /** 最大持续 tick：初始 4 秒，最终 10 秒。 */
    public static int maxTicks(float exp) {
        // Truncated to whole ticks. For example, exp 0.5 gives (int)140.0 = 140 ticks, which is 7
        // seconds.
        return (int) lerp(4.0f * 20, 10.0f * 20, exp);
    }

    public static int cooldown(float exp) {
        // Falls from 35 s to 20 s. For example, exp 0.5 gives 700 + (400 - 700) * 0.5 = 550 ticks.
        return (int) lerp(35.0f * 20, 20.0f * 20, exp);
    }

    /** 当前 tick 是否应生成一颗（未满且到生成间隔）。 */
    public static boolean spawnsBall(int tick, int activeBalls) {
        // Ticks 0, 10, 20 and so on spawn a ball while fewer than MAX_BALLS exist. A ball used by
        // an attack is therefore replaced at the next multiple of 10.
        return tick % BALL_INTERVAL == 0 && activeBalls < MAX_BALLS;
    }

    /** 当前 tick 是否是攻击节律 tick（每 8 tick，跳 0）。 */
    public static boolean isAttackTick(int tick) {
        // Attacks fall on ticks 8, 16, 24 and so on. Since spawns happen at 0, 10, 20, the first
        // attack comes when exactly one ball exists.
        return tick != 0 && tick % ATTACK_INTERVAL == 0;
    }

    /**
     * 从候选中选最近且不超过 range 的一个；距离相等取最先出现者（严格更小才替换）。
     * distanceSqr 为到参照点的平方距离；range 为与距离同单位的允许范围（比较用 range²）。
     */
    public static <T> T pickClosest(List<T> candidates, ToDoubleFunction<T> distanceSqr, double range) {
        T best = null;
        // Starts at range squared, so a candidate farther than range is rejected even when it is
        // the only one. An empty list returns null.
        double bestDist = range * range;
        for(T c : candidates) {
            double d = distanceSqr.applyAsDouble(c);
            // The first candidate in range is accepted, even at exactly range². Later ones win
            // only if strictly closer. For example, with range 3, distances 4, 4, 1 pick the
            // third, and 4, 4 pick the first.
            if(d <= bestDist && (best == null || d < bestDist)) {
                best = c;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * 目标选择谓词（纯布尔）：排除自己、归属己方的实体、盔甲架，以及不可伤害的实体。
     *
     * @param isSelf     候选是否就是施放玩家自身
     * @param isOwnPet   候选是否为玩家的 OwnableEntity 且 ownerUUID == 玩家 UUID
     * @param isArmorStand 候选是否为盔甲架
     * @param isProtectedPlayer 施放者是否不可伤害该候选
     */
    public static boolean isValidTarget(boolean isSelf, boolean isOwnPet, boolean isArmorStand,
                                        boolean isProtectedPlayer) {
        // Any single true flag rejects the candidate.
        return !isSelf && !isOwnPet && !isArmorStand && !isProtectedPlayer;
    }
}
