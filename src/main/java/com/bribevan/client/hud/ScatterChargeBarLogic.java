package com.bribevan.client.hud;

/**
 * Bar thresholds for the Scatter Bomb charge, on a 200-tick scale.
 */
public final class ScatterChargeBarLogic {

    private ScatterChargeBarLogic() {}

    /** Zone of the bar that {@code ticks} falls into. */
    public static Segment segment(int ticks) {
        // These thresholds match the Segment bounds below.
        if (ticks >= 80) {
            return Segment.HOLDING;
        }
        return ticks >= 20 ? Segment.CHARGING : Segment.NOT_YET;
    }

    /** Filled fraction = ticks / 200, clamped to 0..1. */
    public static float fill(float ticks) {
        // Worked example: 50 ticks fills 0.25. Anything from 200 ticks up fills 1.
        return Math.clamp(ticks / 200f, 0f, 1f);
    }

    /** Ticks before the 200-tick cap at which the warning blink starts. */
    public static final int BLINK_TICKS = 20;

    /** True during the last {@link #BLINK_TICKS} ticks before the cap. */
    public static boolean warning(int ticks) {
        // Worked example: with BLINK_TICKS 20, the warning holds from tick 180 on.
        return ticks >= 200 - BLINK_TICKS;
    }

    /** The three zones of the 200-tick bar:
     *  <ul>
     *    <li>{@link #NOT_YET} 0-20</li>
     *    <li>{@link #CHARGING} 20-80</li>
     *    <li>{@link #HOLDING} 80-200</li>
     *  </ul> */
    public enum Segment {
        NOT_YET(0xFF8A8F98, 0, 20),
        CHARGING(0xFF6AF26A, 20, 80),
        HOLDING(0xFFFFB02E, 80, 200);

        private final int color;
        private final int start, end;

        Segment(int color, int start, int end) {
            this.color = color;
            this.start = start;
            this.end = end;
        }

        public int color() {
            return color;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }
    }


}
