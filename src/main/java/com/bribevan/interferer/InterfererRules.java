package com.bribevan.interferer;

/**
 * The interferer's balance knobs and its whitelist name rule.
 */
public final class InterfererRules {
    public static final int MIN_RANGE = 10;

    public static final int MAX_RANGE = 100;

    /**
     * The default is the minimum, which is also the cheapest setting.
     */
    public static final int DEFAULT_RANGE = 10;

    /** Ticks between drain ticks. */
    public static final int PERIOD = 10;

    public static final int ENERGY_CAPACITY = 10000;

    public static final int ENERGY_MAX_RECEIVE = 2000;

    /** Player names are at most 16 characters. */
    public static final int MAX_NAME_LENGTH = 16;

    public static final int MAX_WHITELIST = 32;

    private InterfererRules() {
    }

    public static int clampRange(int range) {
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, range));
    }

    /** Energy deducted once per drain tick: the square of the clamped range. */
    public static int cost(int range) {
        int r = clampRange(range);
        // Range 10 costs 100 per drain tick. Range 100 costs 10000, the whole ENERGY_CAPACITY.
        return r * r;
    }

    /** The same cost per second (20 ticks). */
    public static int costPerSecond(int range) {
        // Multiplied before dividing, so range 10 gives 100 * 20 / 10 = 200 per second.
        return cost(range) * 20 / PERIOD;
    }

    /** True for points inside the axis-aligned cube around the centre block. */
    public static boolean inCube(double dx, double dy, double dz, int range) {
        // A cube, not a sphere, with inclusive bounds. Corners reach farther than range along the
        // diagonal.
        return Math.abs(dx) <= range && Math.abs(dy) <= range && Math.abs(dz) <= range;
    }

    /**
     * A valid whitelist entry: a non-empty player-name-shaped string. The real
     * resolution to a UUID happens server-side at add time.
     */
    public static boolean validName(String name) {
        // Null, empty and longer-than-16 names are rejected.
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits and underscore are allowed.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
