package com.bribevan.ability.electromaster;

/**
 * 落雷蓄力技的全部数值与判定。无状态，副作用全在
 * {@link ThunderclapSkill} 里。
 */
public final class ThunderclapRules {

    /** 可释放的最短蓄力。 */
    public static final int MIN_TICKS = 40;
    /** 蓄力上限。 */
    public static final int MAX_TICKS = 60;
    /** 前 40 tick 逐 tick 付 CP。 */
    public static final int PAID_TICKS = 40;

    /**
     * Reach of the aim ray.
     */
    public static final double TRACE_RANGE = 40;
    /** 每次释放获得的经验。 */
    public static final float EXP_GAIN = 0.003f;

    /**
     * 移速乘数下限。
     * factor = max(0.01, 1 - 0.99 x ticks/60)。
     */
    public static final double MIN_SPEED_FACTOR = 0.01;

    /** 波纹环周期与淡入淡出时长（秒）。 */
    public static final double RIPPLE_CYCLE = 3.6;
    public static final double RIPPLE_FADE = 1.6;
    /** 三环相位错 0 / -1.2 / -2.4 秒。 */
    public static final double[] RIPPLE_OFFSETS = {0, -1.2, -2.4};

    private ThunderclapRules() {
    }

    // ==================== 数值曲线 ====================

    /** 过载耗能：390→252。 */
    public static float overloadCost(float exp) {
        return ArcGenRules.lerp(390, 252, exp);
    }

    /** 持续消耗 CP/tick：18→25。 */
    public static float cpPerTick(float exp) {
        return ArcGenRules.lerp(18, 25, exp);
    }

    /** 蓄力前 PAID_TICKS 内逐 tick 付 CP。 */
    public static boolean paysCp(int ticks) {
        // Inclusive: tick counts 1 to 40 each pay, 40 payments in all, and key down pays none.
        return ticks <= PAID_TICKS;
    }

    /** 蓄力乘数：从 40 tick 起按 (ticks - 40) / 60 在 1.0→1.2 间插值。 */
    public static float chargeMultiplier(int ticks) {
        // (ticks - 40) / 60 is 0 at 40 ticks and 1/3 at the 60-tick cap.
        return ArcGenRules.lerp(1, 1.2f, (ticks - PAID_TICKS) / (float) MAX_TICKS);
    }

    /** 中心伤害：36→72，乘蓄力乘数。 */
    public static float centerDamage(float exp, int ticks) {
        return ArcGenRules.lerp(36, 72, exp) * chargeMultiplier(ticks);
    }

    /** 效果半径：15→30 线性。 */
    public static double radius(float exp) {
        return ArcGenRules.lerp(15, 30, exp);
    }

    /** 距离衰减 [0,1]：中心 1，半径处及以外 0。 */
    public static float falloff(double distance, double radius) {
        // Avoids dividing by zero; a non-positive radius yields no damage.
        if (radius <= 0) return 0;
        // Example: distance 10 in radius 20 gives 0.5.
        return (float) (1.0 - Math.clamp(distance / radius, 0, 1));
    }

    /** 中心伤害按距离衰减后的值。 */
    public static float damageAt(float exp, int ticks, double distance) {
        return centerDamage(exp, ticks) * falloff(distance, radius(exp));
    }

    /** 冷却 = 蓄力 tick x (10→6)：蓄力越长冷却越久。 */
    public static int cooldownTicks(float exp, int ticks) {
        // Truncated: 60 ticks at exp 0 gives 600.
        return (int) (ticks * ArcGenRules.lerp(10, 6, exp));
    }

    // ==================== 逻辑 ====================

    /** 蓄力满 40 tick 才释放。 */
    public static boolean releaseFires(int ticks) {
        // Below 40 ticks nothing fires, though the overload was already paid at key down.
        return ticks >= PAID_TICKS;
    }

    /** 移速乘数：1 → 0.01 线性，60 tick 到底。 */
    public static double speedFactor(int ticks) {
        // 30 ticks gives 0.505. At 60 ticks it reaches 0.01, and max holds it there beyond that.
        return Math.max(MIN_SPEED_FACTOR, 1 - 0.99 * ticks / (double) MAX_TICKS);
    }

    /** 移速修饰量，范围 [-0.99, 0]。 */
    public static double speedModifierAmount(int ticks) {
        return speedFactor(ticks) - 1;
    }

    /** 波纹环相位：时间减环偏移后对周期取非负模。 */
    public static double ripplePhase(double seconds, int ring) {
        // ring must be 0 to 2. Java % keeps the dividend's sign, so a negative result is shifted
        // up: -1.0 becomes 2.6.
        double phase = (seconds - RIPPLE_OFFSETS[ring]) % RIPPLE_CYCLE;
        return phase < 0 ? phase + RIPPLE_CYCLE : phase;
    }

    /** 波纹环大小：随相位从 1.9 线性减小。 */
    public static double rippleSize(double phase) {
        return 1.9 + -0.5 * phase / RIPPLE_CYCLE;
    }

    /** 波纹环升高：0.3 x 相位。 */
    public static double rippleHeight(double phase) {
        return 0.3 * phase;
    }

    /** 波纹环透明度：1.6 秒淡入，周期末 1.6 秒淡出。 */
    public static double rippleAlpha(double phase) {
        if (phase < RIPPLE_FADE) return phase / RIPPLE_FADE;
        // Fade-in covers 0 to 1.6 and fade-out 2.0 to 3.6, so the two never overlap.
        if (phase > RIPPLE_CYCLE - RIPPLE_FADE) return Math.max(0, (RIPPLE_CYCLE - phase) / RIPPLE_FADE);
        return 1;
    }
}
