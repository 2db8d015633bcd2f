/*
 * Holds the numbers for ore detection without game types: costs, range, cooldown, the
 * advanced-mode test, palette lookup and distance fading. Costs, cooldown and range interpolate on
 * skill exp through ArcGenRules.lerp. The colour path runs from isAdvanced and a tool tier,
 * through colorIndex, to color.
 */
package com.bribevan.ability.electromaster;

/**
 * [矿脉探测] 光敏感知 纯规则层（无 MC 依赖）—— 数值、进阶解锁、工具染色、距离渐隐。
 *
 * <p>进阶时染色由方块所需工具等级决定，否则统一使用索引 0 的颜色。</p>
 */
public final class MineDetectRules {

    /**
     * A static-only holder that is never instantiated.
     */
    private MineDetectRules() {}

    /** 失明效果时长（tick）。 */
    public static final int EFFECT_TICKS = 100;
    /** 成功扫描获得的经验。 */
    public static final float EXP_GAIN = 0.008F;

    /** 客户端可见的最大探测半径。 */
    public static final float MAX_CLIENT_RANGE = 28.0F;

    /** 进阶染色门槛：exp > 0.5 且 等级 ≥ 4 → 按工具分色。 */
    public static final float ADVANCED_MIN_EXP = 0.5f;
    /**
     * Both limits must hold: exp strictly above 0.5 and level at least 4.
     */
    public static final int ADVANCED_MIN_LEVEL = 4;

    /** 结果数量上限。 */
    public static final int MAX_RESULTS = 8400;
    /** 重新扫描间隔（tick）。 */
    public static final int RESCAN_INTERVAL = 5;
    /** alpha 下限。 */
    public static final float MIN_ALPHA = 0.15f;

    // ── 工具分档 ──────────────────────────────────────────
    public static final int TOOL_NONE = 0;       // 无需特定工具
    public static final int TOOL_STONE = 1;      // 石级
    public static final int TOOL_IRON = 2;       // 铁级
    public static final int TOOL_DIAMOND = 3;    // 钻石

    /** 索引 0 = 非进阶；1..4 按工具分档。 */
    private static final int[] COLORS = { 0x73C8E3, 0xA1B5BC, 0x57E7F8, 0x61CC5E, 0xEB6D54 };

    // ── 数值（随技能经验线性插值） ──────────────────
    public static float cpCost(float exp) { return ArcGenRules.lerp(1500, 1000, exp); }
    public static float overloadCost(float exp) { return ArcGenRules.lerp(200, 180, exp); }
    /**
     * Takes exp after this use's gain has been added; the int cast drops the fraction.
     */
    public static int cooldownTicks(float expAfterGain) {
        return (int) ArcGenRules.lerp(900, 400, expAfterGain);
    }
    public static float range(float exp) { return ArcGenRules.lerp(15, 30, exp); }

    /** 客户端可见半径：满 exp 理论 30 被截到 28。 */
    public static float clientRange(float range) {
        // Clamps to [0, 28]; for example, 30 becomes 28 and a negative range becomes 0.
        return Math.max(0.0F, Math.min(range, MAX_CLIENT_RANGE));
    }

    // ── 解锁 / 染色 ───────────────────────────────────────
    /** 进阶解锁：高经验与等级共同触发。 */
    public static boolean isAdvanced(float exp, int playerLevel) {
        // At exactly exp 0.5 the strict comparison fails, so level 4 alone is not enough.
        return exp > ADVANCED_MIN_EXP && playerLevel >= ADVANCED_MIN_LEVEL;
    }

    /** 染色调色板索引：非进阶一律 0；进阶按工具分档。 */
    public static int colorIndex(boolean advanced, int toolTier) {
        if (!advanced) return 0;
        // The tier is clamped to 0..3 and shifted by one, so advanced indices run 1..4; for
        // example, TOOL_IRON (2) becomes 3.
        return 1 + Math.max(TOOL_NONE, Math.min(TOOL_DIAMOND, toolTier));
    }

    /** 调色板色值（索引越界时取边界）。 */
    public static int color(int index) {
        // Out-of-range indices clamp to the nearest end, so no index can go past the array.
        return COLORS[Math.max(0, Math.min(COLORS.length - 1, index))];
    }

    /** 距离渐隐 alpha：近处为 1，随距离降至 {@link #MIN_ALPHA}。range 非正时为满 alpha。 */
    public static float alpha(double distance, float range) {
        if (range <= 0) return 1.0f;
        // Worked: with range 20 and distance 5, 1 - 0.55 = 0.45, times 0.7 is 0.315, plus 0.3
        // gives 0.615; at distance 12 the result is 0.076, which clamps up to 0.15.
        float a = 0.3f + (1.0f - 2.2f * (float) distance / range) * 0.7f;
        return Math.max(MIN_ALPHA, Math.min(1.0f, a));
    }
}
