/*
 * Builds the Meltdowner beam styles once, as shared constants: the single small and large rays,
 * the barrage rays and the held mine rays. Each style draws two cylinders, the first always wider
 * than the second, and every style shares wiggle(0.1, 0.4). The helpers small, barragePre and held
 * fix most builder settings and vary only a few values, so the constants made from them differ
 * only in those values.
 */
package com.bribevan.client.meltdowner;

import com.bribevan.client.effect.RayStyle;

/**
 * Render styles of the Meltdowner beams.
 */
public final class MdRayStyles {
    /** Beam colors: a nearly white core inside a green halo at low alpha. */
    public static final int CORE_COLOR = RayStyle.rgba(216, 248, 216, 230);
    /**
     * The halo alpha is 50 out of 255, against 230 for the core.
     */
    public static final int HALO_COLOR = RayStyle.rgba(106, 242, 106, 50);

    /**
     * Uses the 14-tick small style on the "mdray_small" texture.
     */
    public static final RayStyle SMALL = small("mdray_small");

    /**
     * Compared with the small style, LARGE has a much stronger glow (1.5), wider cylinders (0.22
     * and 0.17) and a first timing value of 50.
     */
    public static final RayStyle LARGE = RayStyle.builder("mdray")
            .glow(1.5).glowColor(RayStyle.rgba(255, 255, 255, 204), 0.2)
            .repeatTile(true)
            .cylinders(0.22, HALO_COLOR, 0.17, CORE_COLOR)
            .timing(50, 200, 700, 300)
            .wiggle(0.1, 0.4)
            .build();

    // ===== Barrage beams =====
    public static final RayStyle BARRAGE_PRE = barragePre(50);
    /** Shorter-lived variant of {@link #BARRAGE_PRE}. */
    public static final RayStyle BARRAGE_PRE_SHORT = barragePre(30);
    /**
     * Same glow and cylinders as the small style, but its timing is (50, 200, 300, 300) instead of
     * (14, 200, 400, 500).
     */
    public static final RayStyle BARRAGE_FAN = RayStyle.builder("mdray_small")
            .glow(0.3).glowColor(RayStyle.rgba(255, 255, 255, 128), 0.2).repeatTile(true)
            .cylinders(0.045, HALO_COLOR, 0.03, CORE_COLOR)
            .timing(50, 200, 300, 300)
            .wiggle(0.1, 0.4).build();

    // ===== Held mine beams =====
    private static final int HELD_LIFE_TICKS = 1_000_000;
    /**
     * The three mine styles differ only in texture, glow size and alpha, cylinder widths and
     * colours; MINE_LUCK uses its own purple colours instead of the shared green halo and core.
     */
    public static final RayStyle MINE_BASIC = held("mdray_small", 0.3, 0.5, 0.045, HALO_COLOR, 0.03, CORE_COLOR);
    public static final RayStyle MINE_EXPERT = held("mdray_expert", 0.5, 0.5, 0.056, HALO_COLOR, 0.045, RayStyle.rgba(216, 248, 216, 180));
    public static final RayStyle MINE_LUCK = held("mdray_luck", 0.45, 0.6, 0.05, RayStyle.rgba(205, 166, 232, 50), 0.04, RayStyle.rgba(241, 229, 247, 230));

    private MdRayStyles() {
    }

    private static RayStyle held(String texture, double glowSize, double glowAlpha,
                                 double ringWidth, int ringColor, double coreWidth, int coreColor) {
        // glowAlpha is a 0 to 1 fraction turned into 0 to 255, so 0.5 rounds to 128 and 0.6 gives
        // 153. The first timing value is always HELD_LIFE_TICKS, 1,000,000 ticks.
        return RayStyle.builder(texture)
                .glow(glowSize).glowColor(RayStyle.rgba(255, 255, 255, (int) Math.round(glowAlpha * 255)), 0.1)
                .repeatTile(true)
                .cylinders(ringWidth, ringColor, coreWidth, coreColor)
                .timing(HELD_LIFE_TICKS, 200, 400, 400)
                .wiggle(0.1, 0.4)
                .build();
    }

    private static RayStyle barragePre(int lifeTicks) {
        // Only the first timing value varies between the barrage pre-ray constants, 50 for
        // BARRAGE_PRE and 30 for BARRAGE_PRE_SHORT.
        return RayStyle.builder("mdray_small")
                .glow(0.4).glowColor(RayStyle.rgba(255, 255, 255, 128), 0.2).repeatTile(true)
                .cylinders(0.052, HALO_COLOR, 0.045, CORE_COLOR)
                .timing(lifeTicks, 200, 400, 500)
                .wiggle(0.1, 0.4)
                // drawn from the caster's hand
                .fromHand(true)
                .build();
    }

    /**
     * The small-ray style on the given texture, with a 14-tick lifetime.
     */
    public static RayStyle small(String texture) {
        // Shares glow, cylinder widths, colours and wiggle with BARRAGE_FAN; only the texture is a
        // parameter.
        return RayStyle.builder(texture)
                .glow(0.3).glowColor(RayStyle.rgba(255, 255, 255, 128), 0.2).repeatTile(true)
                .cylinders(0.045, HALO_COLOR, 0.03, CORE_COLOR)
                .timing(14, 200, 400, 500)
                .wiggle(0.1, 0.4)
                .build();
    }
}
