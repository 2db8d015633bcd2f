package com.bribevan.ability.vecmanip;

/**
 * 暴风雨之翼的平衡数值与纯逻辑（不依赖 MC 运行时，可单测）。
 *
 * <p>数值随 {@code exp} 线性成长：
 * <ul>
 *   <li>引导：学习者 3.5 秒 / 大师 1.5 秒（均为标准 20 Tick/秒）</li>
 *   <li>提高 Overload：学习者 2.4、大师 2.0 每 Tick</li>
 *   <li>飞行耗 CP：学习者 40、大师 25 每 Tick</li>
 *   <li>冷却：学习者 30、大师 10 Tick</li>
 *   <li>移速：每 Tick 学习者 2、大师 3 格；EXP 低于 0.45 时 ×0.7，否则 ×1.2</li>
 * </ul>
 *
 * <p>EXP 满级时激活会吹飞 {@value #GUST_RADIUS} 格内的生物与抛体。EXP 低于
 * {@value #BREAK_EXP_LIMIT} 时，每 Tick 随机尝试破坏周围硬度不超过 {@value #BREAK_HARDNESS}
 * 的方块。</p>
 */
public final class StormWingRules {

    private StormWingRules() {}

    public static final double GUST_RADIUS = 6.0;
    public static final double GUST_MIN_SPEED = 0.5;
    public static final double GUST_MAX_SPEED = 1.0;

    /** 速度向目标逐 Tick 逼近的步长上限（格/Tick²）。 */
    public static final double ACCEL = 0.16;

    /** 飞行每 Tick 获得的 EXP。 */
    public static final float EXP_PER_TICK = 5e-05F;

    /** 悬停时每 Tick 叠加的上升速度。 */
    public static final double HOVER_LIFT = 0.078;

    /** 贴地时的悬停垂直速度。 */
    public static final double HOVER_GROUND = 0.1;

    public static final int FALL_GUARD_TICKS = 60;

    public static final float LOOP_VOLUME = 0.45F;
    public static final int PARTICLES_PER_TICK = 5;

    static float lerp(float min, float max, float exp) {
        return min + (max - min) * exp;
    }

    /** 引导 Tick。 */
    public static int chargeTicks(float exp) {
        // The margin keeps float error from adding a tick. Exp 0 gives 70 ticks, 0.5 gives 50 and
        // 1 gives 30.
        return (int) Math.ceil(lerp(70F, 30F, exp) - 0.0001F);
    }

    /** 飞行每 Tick CP。 */
    public static float cpPerTick(float exp) {
        return lerp(40F, 25F, exp);
    }

    /** 飞行期每 Tick 提高的 Overload。 */
    public static float overloadPerTick(float exp) {
        return lerp(2.4F, 2.0F, exp);
    }

    /** Overload 剩余空间可承受的飞行 Tick 数（每 Tick 累积 Overload，满即终结）。 */
    public static int flightTicksByOverload(float maxOverload, float overload, float exp) {
        // With max 1000, overload 0 and exp 0, 1000 / 2.4 = 416.67 rounds up to 417 ticks. The
        // result is zero or negative once overload has reached max.
        return (int) Math.ceil((maxOverload - overload) / overloadPerTick(exp) - 0.0001F);
    }

    /** 前向飞行速度（格/Tick）。 */
    public static double speed(float exp) {
        // The multiplier jumps at 0.45. Exp 0.44 gives 0.7 × 2.44 = 1.708, while 0.45 gives 1.2 ×
        // 2.45 = 2.94. The ends are 1.4 at exp 0 and 3.6 at exp 1.
        return (exp < 0.45F ? 0.7 : 1.2) * lerp(2.0F, 3.0F, exp);
    }

    public static int cooldown(float exp) {
        // The cast truncates. Exp 0 gives 30 ticks, 0.5 gives 20 and 1 gives 10.
        return (int) lerp(30F, 10F, exp);
    }

    /** 当前 EXP 低于 {@link #BREAK_EXP_LIMIT} 时随机破坏方块。 */
    public static boolean breaksBlocks(float liveExp) {
        return liveExp < BREAK_EXP_LIMIT;
    }

    /** EXP 低于此值时随机破坏方块。 */
    public static final float BREAK_EXP_LIMIT = 0.15F;

    /** 随机破坏的方块硬度上限。 */
    public static final float BREAK_HARDNESS = 0.3F;

    /** 每 Tick 随机破坏的尝试次数。 */
    public static final int BREAK_ATTEMPTS = 40;

    /** 随机破坏范围——以玩家为中心各轴 ±10 格。 */
    public static final int BREAK_RANGE = 10;

    public static final float BREAK_SOUND_VOLUME = 0.5F;

    /** 在硬度区间 [0, {@link #BREAK_HARDNESS}] 内者可被破坏；负硬度（基岩等）恒不破坏。 */
    public static boolean breakableHardness(float hardness) {
        return hardness >= 0.0F && hardness <= BREAK_HARDNESS;
    }

    /** 解锁吹飞：EXP 满级（≥ 1）。 */
    public static boolean gust(float exp) {
        return exp >= 1.0F;
    }

    /** 速度向目标逐 Tick 逼近：步长封顶 {@link #ACCEL}，目标达成即收敛——惯性与刹停由此涌现。 */
    public static double approach(double current, double target) {
        double delta = target - current;
        // From 0 toward 0.5 the steps are 0.16, 0.32, 0.48, then 0.5. The last step lands exactly
        // on target instead of overshooting.
        if (Math.abs(delta) <= ACCEL) {
            return target;
        }
        return current + Math.copySign(ACCEL, delta);
    }

    /** 三轴各逼近一步。*/
    public static double[] nextVelocity(double[] current, double[] desired) {
        return new double[]{approach(current[0], desired[0]),
                approach(current[1], desired[1]),
                approach(current[2], desired[2])};
    }

    /**
     * 转向键合成移动方向（单位向量）：键位合力 = 视线前后 + 屏幕左右分量（Minecraft 相机
     * yaw/pitch 公式逆推）。单键退化为该视向本身；抵消或全松返回零向量。
     */
    public static double[] direction(boolean forward, boolean back, boolean left, boolean right,
                                     float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // These are the view vector formulas. Yaw 0, pitch 0 looks along +Z.
        double lookX = -Math.sin(yawRad) * Math.cos(pitchRad);
        double lookY = -Math.sin(pitchRad);
        double lookZ = Math.cos(yawRad) * Math.cos(pitchRad);
        // This vector is horizontal, so left/right never changes height. At yaw 0 it is +X, which
        // `left` adds.
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);
        double x = 0, y = 0, z = 0;
        if (forward) {
            x += lookX;
            y += lookY;
            z += lookZ;
        }
        if (back) {
            x -= lookX;
            y -= lookY;
            z -= lookZ;
        }
        if (left) {
            x += rightX;
            z += rightZ;
        }
        if (right) {
            x -= rightX;
            z -= rightZ;
        }
        double len = Math.sqrt(x * x + y * y + z * z);
        // When forward+back or left+right cancel, the sum is near zero. This returns zero instead
        // of dividing by it.
        return len < 1.0E-6 ? new double[]{0, 0, 0} : new double[]{x / len, y / len, z / len};
    }

    /** 悬停垂直速率：贴地取 {@link #HOVER_GROUND}；否则在当前速度上叠加 {@link #HOVER_LIFT}。 */
    public static double hoverVertical(double currentY, boolean nearGround) {
        // Off the ground the lift adds to currentY, so repeated calls grow by 0.078 per tick.
        return nearGround ? HOVER_GROUND : currentY + HOVER_LIFT;
    }
}
