package com.bribevan.energy;

/**
 * Pure energy arithmetic for machines, cables and the UI: clamped transfers, fill ratios, space
 * queries and the charge-state rule. No Minecraft types.
 */
public final class EnergyMath {

    private EnergyMath() {
    }

    /**
     * Three-step charge state from the fill ratio: 1 above 100/130, 0 below 30/130, 0.5 in
     * between.
     */
    public static float chargeState(int current, int maximum) {
        float fill = fill(current, maximum);
        // The comparisons are strict. For example, 120 of 130 gives 1, 20 of 130 gives 0, and 65
        // of 130 gives 0.5.
        if (fill > 0.7692308f) { // 100/130
            return 1f;
        }
        if (fill < 0.23076923f) { // 30/130
            return 0f;
        }
        return 0.5f;
    }

    /** Free space in {@code [0, capacity - stored]}. */
    public static int space(int stored, int capacity) {
        // A stored amount above capacity gives 0 rather than a negative space.
        return Math.max(0, capacity - stored);
    }

    /** Largest transfer that respects the available amount, the space and every limit, floored at 0. */
    public static int transferAmount(int available, int space, int... limits) {
        // With no limits, only available and space apply. Negative inputs result in 0.
        int amount = Math.min(available, space);
        for (int limit : limits) {
            amount = Math.min(amount, limit);
        }
        return Math.max(0, amount);
    }

    /** Battery fill ratio in {@code [0,1]}; a non-positive capacity is 0. */
    public static float fill(int stored, int capacity) {
        if (capacity <= 0) return 0f;
        // Float division clamped to the range 0 to 1, which covers negative stored amounts and
        // over-full batteries.
        return Math.max(0f, Math.min(1f, stored / (float) capacity));
    }

    /** Gauge width for the given fill, rounded to the nearest pixel. */
    public static int barWidth(int stored, int capacity, int maxWidth) {
        // For example, 50 of 200 with a maxWidth of 24 gives 6.
        return Math.round(fill(stored, capacity) * maxWidth);
    }
}
