package com.bribevan.breeder;

/** Physical and energy rules independent of the live block entity. */
public final class AutoBreederRules {
    /** Smallest horizontal animal zone accepted by the block. */
    public static final int MIN_RADIUS = 2;

    /** Largest horizontal animal zone accepted by the block. */
    public static final int MAX_RADIUS = 7;

    /** Default zone radius. */
    public static final int DEFAULT_RADIUS = 4;

    /** Fixed part of the energy cost of one breeding. */
    public static final int ENERGY_BASE = 200;

    /** Per-column multiplier for the radius energy formula. */
    public static final int ENERGY_PER_COLUMN = 4;

    private AutoBreederRules() {
    }

    /** Keeps a radius inside the allowed range. */
    public static int clampRadius(int radius) {
        // Out-of-range input snaps to the nearest limit: 0 becomes 2 and 10 becomes 7.
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    /** Side length of a zone in blocks. */
    public static int width(int radius) {
        // Not clamped here. Radius 4 gives 9.
        return 2 * radius + 1;
    }

    /** Energy cost of one breeding for the given radius. */
    public static int energyPerBreeding(int radius) {
        // Clamping first means an invalid radius is priced at its limit. For example, radius 4
        // gives 200 + 4 * 9 * 9 = 524, and radius 7 gives 200 + 4 * 15 * 15 = 1100.
        int width = width(clampRadius(radius));
        return ENERGY_BASE + ENERGY_PER_COLUMN * width * width;
    }
}
