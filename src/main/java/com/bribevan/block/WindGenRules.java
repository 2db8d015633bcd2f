package com.bribevan.block;

import java.util.Locale;
import java.util.function.IntFunction;

/**
 * Pure (Minecraft-free) rules for the wind generator: structure scan, height factor and output.
 *
 * <h3>Output</h3>
 * <pre>
 *   factor(y) = 0.5 + 0.5 * saturate((y - 70) / 90)        // 0.5 at y <= 70, 1.0 at y >= 160
 *   W(y)      = 15 * factor(y) * multiplier
 *   spin(y)   = 90° / s * factor(y)
 * </pre>
 */
public final class WindGenRules {

    /** Fewest pillars a valid structure may have. */
    public static final int MIN_PILLARS = 8;
    /** Most pillars counted before the scan gives up. */
    public static final int MAX_PILLARS = 40;

    /** Output at full height with a multiplier of 1, RF/t. */
    public static final double MAX_OUTPUT = 15.0;

    /** y at which the height factor is minimal. */
    public static final int LOW_Y = 70;
    /** y at which the height factor is maximal. */
    public static final int HIGH_Y = 160;
    /** Factor floor below {@link #LOW_Y}. */
    public static final double LOW_FACTOR = 0.5;

    /** Clearance radius around the fan. */
    public static final int CLEAR_RADIUS = 7;
    /** Structure re-scan period, ticks. */
    public static final int CHECK_INTERVAL = 10;

    /** Internal FE capacity. */
    public static final int CAPACITY = 20000;
    /** Max extraction per tick. */
    public static final int BANDWIDTH = 300;

    /** Blade spin speed at full height, degrees/second. */
    public static final double SPIN_DEG_PER_SECOND = 90.0;

    private WindGenRules() {}

    /** Result of scanning the column. */
    public enum Status {
        /** The column does not end in a base part. */
        INCOMPLETE,
        /** Fewer than {@link #MIN_PILLARS} pillars before the end part. */
        TOO_SHORT,
        /** Column taller than {@link #MAX_PILLARS}. */
        TOO_TALL,
        /** Structure closed but no fan. */
        NO_FAN,
        /** Structure complete, but generation is blocked. */
        BLOCKED,
        /** Generating. */
        WORKING;

        /** Does the structure itself exist? */
        public boolean structureComplete() {
            // Relies on declaration order: every constant from NO_FAN onward counts as a built
            // structure, so a new constant must go on the correct side of NO_FAN.
            return this.ordinal() >= NO_FAN.ordinal();
        }

        public static Status byIndex(int index) {
            var values = values();
            // Out-of-range indices clamp to the ends instead of throwing: -1 gives INCOMPLETE and
            // 99 gives WORKING.
            return values[Math.max(0, Math.min(values.length - 1, index))];
        }
    }

    /** What a position in the column holds. */
    public enum Part {
        /** A pillar — counted. */
        PILLAR,
        /** The end part — closes the column, not counted. */
        END,
        /** Anything else; stops the scan. */
        OTHER
    }

    public record Scan(Status status, int pillars) {
        public boolean complete() {
            return status.structureComplete();
        }
    }

    /**
     * Scans the column ({@code partAt(0)}, {@code partAt(1)}, …) up to and including the end part.
     * Anything that is not a pillar stops the scan immediately.
     */
    public static Scan scan(IntFunction<Part> partAt) {
        int pillars = 0;
        while (true) {
            Part part = partAt.apply(pillars);
            if (part == Part.PILLAR) {
                // Pre-increment means a too-tall column reports MAX_PILLARS + 1 (41), and partAt
                // is queried for indices 0..40 at most.
                if (++pillars > MAX_PILLARS) return new Scan(Status.TOO_TALL, pillars);
            } else if (part == Part.END) {
                // The end part sits at index pillars. For example, eight pillars and then END
                // gives NO_FAN with 8. This scan never produces BLOCKED or WORKING.
                return new Scan(pillars >= MIN_PILLARS ? Status.NO_FAN : Status.TOO_SHORT, pillars);
            } else {
                return new Scan(Status.INCOMPLETE, pillars);
            }
        }
    }

    /** Height factor: 0.5 at or below {@link #LOW_Y}, 1.0 at or above {@link #HIGH_Y}, linear in between. */
    public static double heightFactor(int mainY) {
        // The double cast avoids integer division. For example, y = 115 gives t = 45 / 90 = 0.5
        // and a factor of 0.75.
        double t = (mainY - LOW_Y) / (double) (HIGH_Y - LOW_Y);
        t = Math.max(0.0, Math.min(1.0, t));
        return LOW_FACTOR + (1.0 - LOW_FACTOR) * t;
    }

    /** Gross output per tick, RF/t. */
    public static double outputPerTick(int mainY, double upgradeMultiplier) {
        // A negative multiplier yields 0 rather than negative output. For example, y = 160 with
        // multiplier 2 gives 15 * 1.0 * 2 = 30.
        return MAX_OUTPUT * heightFactor(mainY) * Math.max(0.0, upgradeMultiplier);
    }

    /** Blade spin speed in display degrees per second. */
    public static double spinDegreesPerSecond(int mainY) {
        return SPIN_DEG_PER_SECOND * heightFactor(mainY);
    }

    /** Output sync representation: hundredths of RF/t, one int in the container data. */
    public static int toCenti(double outputPerTick) {
        // Rounds to the nearest hundredth, so 12.345 becomes 1235 and 11.25 becomes 1125.
        return (int) Math.round(outputPerTick * 100.0);
    }

    /** Formats hundredths of RF/t the way the readout shows them: "15", "12.5", "12.34". */
    public static String formatCenti(int centi) {
        // Trailing zeros are dropped: 1500 gives "15", 1250 gives "12.5", and 1234 gives "12.34".
        // Locale.ROOT keeps the decimal point a dot.
        if (centi % 100 == 0) return Integer.toString(centi / 100);
        if (centi % 10 == 0) return String.format(Locale.ROOT, "%.1f", centi / 100.0);
        return String.format(Locale.ROOT, "%.2f", centi / 100.0);
    }
}
