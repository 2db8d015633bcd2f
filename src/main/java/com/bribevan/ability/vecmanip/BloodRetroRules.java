/*
 * Turns a skill experience value into the blood_retro skill's costs, damage, cooldown and charge
 * slowdown, and holds the fixed reach, hitbox, timing, sound and particle constants that the skill
 * and its effects read. Every scaled value goes through lerp, where exp 0 gives the first argument
 * and exp 1 the second. Overload and cooldown pass their max first, so they fall as experience
 * grows.
 */
package com.bribevan.ability.vecmanip;

/**
 * 血肉逆流 (blood_retro) 的数值规则：按住蓄力时逐渐减速，最多蓄力 30 tick 后自动释放，
 * 释放时对视线前方 2 格内的目标造成伤害。各项数值随技能经验在两端之间线性插值。
 */
public final class BloodRetroRules {

    /** 从眼睛位置起的目标搜索距离。 */
    public static final double REACH = 2.0;
    /** 目标碰撞箱的外扩量。 */
    public static final double HITBOX_INFLATE = 0.3;
    /** 按住达到该 tick 数时自动释放。 */
    public static final int AUTO_RELEASE_TICKS = 30;
    /** 减速在该 tick 数内逐步达到最大。 */
    public static final int SLOW_TICKS = 20;
    /** 减速最大时剩余的移动速度比例。 */
    public static final double MIN_SPEED_RATIO = 0.07;
    /** 每次成功命中获得的经验。 */
    public static final float EXP = 0.002f;
    /** 音效音量。 */
    public static final float SOUND_VOLUME = 0.5f;

    /** 血液粒子的数量范围与大小范围。 */
    public static final int BLOOD_MIN = 4;
    public static final int BLOOD_MAX = 6;
    public static final float BLOOD_SIZE_MIN = 0.7f;
    public static final float BLOOD_SIZE_MAX = 1.1f;

    private static final float DAMAGE_MIN = 30f;
    private static final float DAMAGE_MAX = 60f;
    private static final float OVERLOAD_MIN = 40f;
    private static final float OVERLOAD_MAX = 55f;
    private static final float CP_MIN = 280f;
    private static final float CP_MAX = 350f;
    private static final int COOLDOWN_MIN = 40;
    private static final int COOLDOWN_MAX = 90;

    private BloodRetroRules() {
    }

    /**
     * The result is not clamped, so an exp outside 0..1 extrapolates past both ends.
     */
    public static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    public static float cp(float exp) {
        return lerp(CP_MIN, CP_MAX, exp);
    }

    public static float overload(float exp) {
        // Worked example at exp 0.5: 55 + (40 - 55) * 0.5 = 47.5.
        return lerp(OVERLOAD_MAX, OVERLOAD_MIN, exp);
    }

    public static int cooldownTicks(float exp) {
        // The cast to int truncates toward zero. For example, exp 0.33 gives 90 - 16.5 = 73.5,
        // which is returned as 73.
        return (int) lerp(COOLDOWN_MAX, COOLDOWN_MIN, exp);
    }

    public static float damage(float exp) {
        return lerp(DAMAGE_MIN, DAMAGE_MAX, exp);
    }

    /** 蓄力进度 current/SLOW_TICKS 对应的移动速度乘数修正值，最多为 -(1 - MIN_SPEED_RATIO)。 */
    public static double slowAmount(int currentChargeTick) {
        // The tick is clamped to 0..SLOW_TICKS first. Tick 10 gives progress 0.5 and amount
        // -0.465, and every tick from 20 on gives -0.93.
        double progress = Math.min(Math.max(currentChargeTick, 0), SLOW_TICKS) / (double) SLOW_TICKS;
        return -(1.0 - MIN_SPEED_RATIO) * progress;
    }

    /** 按住 tick 数达到 AUTO_RELEASE_TICKS 时自动释放。 */
    public static boolean autoReleases(int holdTick) {
        return holdTick >= AUTO_RELEASE_TICKS;
    }
}
