package com.bribevan.client.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a charge bar: the tick length of a charge, the colour bands along it and the
 * tick from which the charge counts as a warning.
 *
 * <p>Bands must tile {@code [0, totalTicks)} exactly; the builder rejects gaps and overlaps.</p>
 */
public final class ChargeOutline {

    /**
     * Half-open range [start, end) in ticks.
     */
    public record Band(int start, int end, int color) {}

    private final int totalTicks;
    private final int warningFrom;
    private final List<Band> bands;

    private ChargeOutline(int totalTicks, int warningFrom, List<Band> bands) {
        this.totalTicks = totalTicks;
        this.warningFrom = warningFrom;
        // The copy is immutable and does not change with the builder.
        this.bands = List.copyOf(bands);
    }

    public static Builder builder(int totalTicks) {
        return new Builder(totalTicks);
    }

    public int totalTicks() {
        return totalTicks;
    }

    public List<Band> bands() {
        return bands;
    }

    /** 0..1 fraction of the bar to fill. */
    public float fill(float ticks) {
        // The builder guarantees totalTicks > 0, so this never divides by zero. For example, 30 of
        // 60 ticks gives 0.5.
        return Math.clamp(ticks / totalTicks, 0.0F, 1.0F);
    }

    public boolean warning(int ticks) {
        return ticks >= warningFrom;
    }

    public Band band(int ticks) {
        for (Band band : bands) {
            // Returns the first band whose end is past ticks. Negative ticks fall in the first
            // band.
            if (ticks < band.end()) return band;
        }
        // For ticks at or beyond totalTicks. build() guarantees at least one band.
        return bands.get(bands.size() - 1);
    }

    public static final class Builder {
        private final int totalTicks;
        private final List<Band> bands = new ArrayList<>();
        private int next;
        /**
         * Only a tick count of exactly Integer.MAX_VALUE would count as a warning.
         */
        private int warningFrom = Integer.MAX_VALUE;

        private Builder(int totalTicks) {
            if (totalTicks <= 0) {
                throw new IllegalArgumentException("totalTicks must be positive");
            }
            this.totalTicks = totalTicks;
        }

        /** Colour up to {@code end}, continuing the previous band. */
        public Builder band(int end, int color) {
            // Requiring each end to be strictly greater than the last rules out empty bands and
            // overlaps. The check in build() rules out a short tail.
            if (end <= next || end > totalTicks) {
                throw new IllegalArgumentException("band end " + end + " out of order");
            }
            bands.add(new Band(next, end, color));
            next = end;
            return this;
        }

        /** Tick from which {@link ChargeOutline#warning(int)} is true. Defaults to never. */
        public Builder warningFrom(int ticks) {
            this.warningFrom = ticks;
            return this;
        }

        public ChargeOutline build() {
            if (next != totalTicks) {
                throw new IllegalStateException("bands must cover up to " + totalTicks + ", got " + next);
            }
            return new ChargeOutline(totalTicks, warningFrom, bands);
        }
    }
}
