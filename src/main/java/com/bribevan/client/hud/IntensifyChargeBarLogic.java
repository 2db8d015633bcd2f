package com.bribevan.client.hud;

import java.util.ArrayList;
import java.util.List;

/** Pure segment/geometry math for the Intensify charge bar (unit-testable; no client or GL use). */
public final class IntensifyChargeBarLogic {
    public static final int BLINK_TICKS = 20;

    /** Bar color per segment (ARGB). */
    public enum Segment {
        NOT_YET(0xFF8A8F98),
        READY(0xFF7CC8F5),
        STRONG(0xFF2E9BFF),
        OVERCHARGE(0xFFFFB02E);

        private final int color;

        Segment(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }

        /** Tick at which this segment begins. */
        public int start() {
            // Each segment's start equals the previous end, and these values must match the
            // thresholds in segment().
            return switch (this) {
                case NOT_YET -> 0;
                case READY -> 10;
                case STRONG -> 28;
                case OVERCHARGE -> 40;
            };
        }

        /** One-past-last tick of this segment. */
        public int end() {
            return switch (this) {
                case NOT_YET -> 10;
                case READY -> 28;
                case STRONG -> 40;
                case OVERCHARGE -> 100;
            };
        }
    }

    private IntensifyChargeBarLogic() {
    }

    /** Which segment color a given charge level uses. */
    public static Segment segment(int ticks) {
        // Checked from the highest threshold down; above 100 still gives OVERCHARGE, negative
        // gives NOT_YET.
        if (ticks >= 40) return Segment.OVERCHARGE;
        if (ticks >= 28) return Segment.STRONG;
        if (ticks >= 10) return Segment.READY;
        return Segment.NOT_YET;
    }

    /** Fill fraction (0..1) for a charge level; the bar is full at 100 ticks. */
    public static float fill(float ticks) {
        // 28 ticks gives 0.28; values above 100 ticks stay at 1.
        return Math.clamp(ticks / 100f, 0f, 1f);
    }

    /** Bar fraction (0..1) at which a charge-tick threshold sits — for drawing threshold marks. */
    public static float markFraction(int thresholdTicks) {
        return fill(thresholdTicks);
    }

    /** True from 80 charge ticks on. */
    public static boolean warning(int ticks) {
        return ticks >= 80;
    }

    /**
     * Covers the part of the perimeter of a {@code side}×{@code side} square between
     * {@code from} and {@code to} (fractions of its length, clamped to 0..1), starting at
     * top-center and running clockwise (top → right → bottom → left → top), each edge
     * {@code thickness} px inside. Returns one {x1,y1,x2,y2} strip per touched leg.
     */
    public static List<int[]> outlineStrips(float from, float to, int side, int thickness) {
        List<int[]> strips = new ArrayList<>();
        // Example, side 20: mid 10, leg starts {0,10,30,50,70}, ends {10,30,50,70,80}.
        float perimeter = 4f * side;
        float a = Math.clamp(from, 0f, 1f) * perimeter;
        float b = Math.clamp(to, 0f, 1f) * perimeter;
        float mid = side / 2f;
        float[] starts = {0, mid, mid + side, mid + 2 * side, mid + 3 * side};
        float[] ends = {mid, mid + side, mid + 2 * side, mid + 3 * side, perimeter};
        // x pixel of top-center, where the run begins.
        int h = Math.round(mid);
        for (int i = 0; i < 5; i++) {
            // lo and hi are distances along leg i, measured from that leg's start.
            float lo = Math.max(a, starts[i]) - starts[i];
            float hi = Math.min(b, ends[i]) - starts[i];
            int d0 = Math.round(lo);
            int d1 = Math.round(hi);
            // Skips legs outside [a, b] and runs that round to zero pixels.
            if (hi <= lo || d1 <= d0) continue;
            // Example, from 0 to 0.5 with side 20: top {10,0,20,t}, right {20-t,0,20,20}, bottom
            // {10,20-t,20,20}.
            switch (i) { // clip this leg to [lo..hi] along its run (top leg splits in two)
                case 0 -> strips.add(new int[]{h + d0, 0, h + d1, thickness}); // top-right half
                case 1 -> strips.add(new int[]{side - thickness, d0, side, d1}); // right
                // The bottom leg runs right to left, so distances are mirrored from side.
                case 2 -> strips.add(new int[]{side - d1, side - thickness, side - d0, side}); // bottom
                // The left leg runs bottom to top.
                case 3 -> strips.add(new int[]{0, side - d1, thickness, side - d0}); // left
                default -> strips.add(new int[]{d0, 0, d1, thickness}); // top-left half
            }
        }
        return strips;
    }
}
