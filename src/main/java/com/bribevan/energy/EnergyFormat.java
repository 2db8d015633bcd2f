package com.bribevan.energy;

import java.util.Locale;

/**
 * Text for energy amounts in screens, tooltips and commands, e.g. "4,800", "4,800 IF" and
 * "4,800 / 10,000 IF".
 */
public final class EnergyFormat {

    private EnergyFormat() {
    }

    /** Whole amount with grouped thousands; Locale.ROOT keeps ',' whatever the player's locale. */
    public static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    public static String format(long value) {
        return number(value) + " IF";
    }

    public static String fraction(long stored, long capacity) {
        return number(stored) + " / " + format(capacity);
    }
}
