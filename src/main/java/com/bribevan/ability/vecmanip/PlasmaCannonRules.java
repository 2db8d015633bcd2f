package com.bribevan.ability.vecmanip;

/**
 * 原力炮（等离子炮）的平衡数值与纯规则。随 EXP 线性成长：
 *
 * <ul>
 *   <li>蓄力：学习者 3 秒 / 大师 1.5 秒（均为标准 20 Tick/秒）</li>
 *   <li>蓄力耗 CP：学习者 18、大师 25（每 Tick，锁核前持续扣除）</li>
 *   <li>锁核 Overload：学习者 500、大师 400；发射后冷却：学习者 50 秒、大师 30 秒</li>
 *   <li>炮弹基础伤害：学习者 80、大师 150；爆炸半径：学习者 12、大师 15</li>
 *   <li>弹速：每 Tick {@link #SPEED} 格</li>
 * </ul>
 *
 * <p>炮弹悬浮于发射者头顶 {@link #HEIGHT} 格处，沿屏幕中心射线直飞；击中方块或实体即爆炸。</p>
 */
public final class PlasmaCannonRules {

    private PlasmaCannonRules() {}

    /** 炮弹悬浮高度（脚底上方，格）。 */
    public static final double HEIGHT = 15.0;
    /** 准星射线最大距离（格）。 */
    public static final double RANGE = 100.0;
    /** 炮弹飞行速度（每 Tick 格数）。 */
    public static final double SPEED = 1.0;
    /** 飞行超时 Tick（安全墙，保证必爆）。 */
    public static final int MAX_FLIGHT_TICKS = 240;
    /** 距目标点多近算到达。 */
    public static final double ARRIVE_DIST = 1.5;
    /** 近场伤害半径（格）。 */
    public static final double DAMAGE_RADIUS = 10.0;
    /** 爆炸伤到实体或破坏方块时获得的 EXP。 */
    public static final float EXP = 1F / 125F;
    /** 飞行同步频率（Tick）。 */
    public static final int SYNC_INTERVAL = 5;
    /** 炮弹头顶留出的天花板间隙（格）。 */
    public static final double CEILING_MARGIN = 1.0;
    /** 锁定实体命中点高度占眼高 的比例。 */
    public static final double TARGET_EYE_FRACTION = 0.6;

    /** 每 Tick 最多挖掉的方块数（性能兜底）。 */
    public static final int MAX_BLOCKS_PER_TICK = 2048;

    public static final float LOOP_VOLUME = 0.45F;
    public static final float READY_VOLUME = 0.4F;
    public static final float EXPLOSION_VOLUME = 0.5F;

    /**
     * Exp is not clamped, so a value outside [0, 1] extrapolates past the learner and master
     * values.
     */
    static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    /** 蓄力 Tick。 */
    public static int chargeTicks(float exp) {
        // The 0.0001 margin stops float error, such as 45.00001, from rounding up a whole tick.
        // Exp 0 gives 60 ticks, 0.5 gives 45 and 1 gives 30.
        return (int) Math.ceil(lerp(60F, 30F, exp) - 0.0001F);
    }

    /** 蓄力每 Tick CP。 */
    public static float cpPerTick(float exp) {
        return lerp(18F, 25F, exp);
    }

    /** 锁核后 Overload。 */
    public static float overload(float exp) {
        return lerp(500F, 400F, exp);
    }

    /** 发射后冷却（Tick）。 */
    public static int cooldown(float exp) {
        // The cast truncates. Exp 0 gives 1000 ticks (50 s), 0.5 gives 800 and 1 gives 600 (30 s).
        return (int) lerp(1000F, 600F, exp);
    }

    /** 炮弹基础伤害。 */
    public static float damage(float exp) {
        return lerp(80F, 150F, exp);
    }

    /** 爆炸半径（格）。 */
    public static float radius(float exp) {
        return lerp(12F, 15F, exp);
    }

    /** 蓄力能否开始：当前 Overload + 预留本次预付款必须未达上限。 */
    public static boolean overloadFits(float overload, float reserve, float maxOverload) {
        // The comparison is strict, so landing exactly on the maximum also refuses to start.
        return overload + reserve < maxOverload;
    }

    /** 本次发射获得的 EXP：击中实体或挖掉方块任一发生即 {@link #EXP}，否则 0。 */
    public static float expGain(boolean hitEntity, boolean destroyedBlock) {
        return hitEntity || destroyedBlock ? EXP : 0F;
    }

    /**
     * 蓄力球高度（距脚底格数）。{@code ceilingAboveFeet} 为射线命中天花板的高度（距脚底），
     * 结果再扣除 {@link #CEILING_MARGIN} 并限制在 [0, {@link #HEIGHT}]；无方块则用 {@link #HEIGHT}。
     */
    public static double ballHeight(Double ceilingAboveFeet) {
        // A ceiling hit 8 above the feet gives 7. A hit at 0.5 clamps to 0, and a hit at 20 clamps
        // to HEIGHT.
        return ceilingAboveFeet == null
                ? HEIGHT
                : Math.max(0.0, Math.min(HEIGHT, ceilingAboveFeet - CEILING_MARGIN));
    }

    /**
     * 朝目标点以 {@link #SPEED} 前进一步；剩余距离 ≤ {@link #SPEED} 则落到目标点。
     */
    public static double[] step(double[] pos, double[] dest) {
        double dx = dest[0] - pos[0], dy = dest[1] - pos[1], dz = dest[2] - pos[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This also covers len == 0, so the division below never runs on zero. Returning a clone
        // keeps the caller from aliasing dest.
        if (len <= SPEED) {
            return dest.clone();
        }
        double k = SPEED / len;
        return new double[]{pos[0] + dx * k, pos[1] + dy * k, pos[2] + dz * k};
    }

    /** 到目标点近距离，或达到超时上限（必爆）。 */
    public static boolean arrived(double distanceToDest, int flightTicks) {
        // At SPEED 1 the timeout allows 240 blocks of travel. That exceeds RANGE, so the timeout
        // only ends flights whose path is cut short some other way.
        return distanceToDest < ARRIVE_DIST || flightTicks >= MAX_FLIGHT_TICKS;
    }
}
