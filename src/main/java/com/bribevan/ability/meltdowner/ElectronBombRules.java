/*
 * Pure numbers and formulas for the electron bomb: damage, cooldown, ball lifetime and firing
 * tick, experience gain, and the random spawn offset of a ball around the player. Damage and
 * cooldown interpolate linearly with skill experience, where 0 gives the first bound and 1 the
 * second. The lifetime instead switches to a short value once experience passes IMPROVED_EXP.
 */
package com.bribevan.ability.meltdowner;

/**
 * 电子炮（Electron Bomb）纯规则：
 * 无状态 / 无 MC 类型，把伤害、冷却、环绕球偏移、生命周期、经验增益
 * 集中到一处。
 */
public final class ElectronBombRules {

    public static final float RANGE = 15;
    public static final int LIFE = 20;
    public static final int LIFE_IMPROVED = 5;
    public static final float IMPROVED_EXP = 0.8f;
    /** 发射 tick 相对电子球生命周期末尾的提前量。 */
    public static final int FIRE_OFFSET = 2;
    public static final float EXP_GAIN = 0.005f;
    /** 光线命中判定的实体包围框膨胀量。 */
    public static final double HITBOX_INFLATE = 0.3;

    /** 环绕球偏移（相对玩家位置/朝向）。 */
    public static final double MAX_ANGLE = 1.413716694115407;
    public static final double MIN_DIST = 0.8;
    public static final double MAX_DIST = 1.3;
    public static final double MIN_HEIGHT = 0.4;
    public static final double MAX_HEIGHT = 1.8;

    private ElectronBombRules() {}

    public static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    public static float damage(float exp) {
        return lerp(6, 12, exp);
    }

    public static int cooldownTicks(float exp) {
        // The cast truncates. For example, exp 0.5 gives (int)15.0 = 15 ticks, and exp 0.05 gives
        // (int)19.5 = 19.
        return (int) lerp(20, 10, exp);
    }

    /** 电子球生命周期 tick（达到阈值后改用短命）。 */
    public static int life(float exp) {
        return exp > IMPROVED_EXP ? LIFE_IMPROVED : LIFE;
    }

    /** 电子弹在生命周期中发射的 tick。 */
    public static int fireTick(float exp) {
        // For example, exp 0.5 gives 20 - 2 = 18 ticks, and exp 0.9 gives 5 - 2 = 3.
        return life(exp) - FIRE_OFFSET;
    }

    public static float expGain(boolean hitLiving) {
        return hitLiving ? EXP_GAIN : 0;
    }

    /**
     * 随机环绕球偏移（相对玩家位置，已按玩家朝向旋转）。
     * 三个 [0,1) 的随机位分别决定角度/距离/高度。
     */
    public static double[] ballOffset(double yawRadians, double r1, double r2, double r3) {
        // r1 spreads the angle symmetrically by up to MAX_ANGLE either side of the yaw. r2 and r3
        // put the distance in [0.8, 1.3) and the height in [0.4, 1.8).
        double angle = yawRadians + (r1 * 2 - 1) * MAX_ANGLE;
        double dist = MIN_DIST + 0.5 * r2;
        double height = MIN_HEIGHT + 1.4 * r3;
        // The -sin/cos pairing follows Minecraft yaw, so angle equal to yaw puts the ball straight
        // ahead of the player. For example, yaw 0 gives (0, height, dist).
        return new double[]{-Math.sin(angle) * dist, height, Math.cos(angle) * dist};
    }
}
