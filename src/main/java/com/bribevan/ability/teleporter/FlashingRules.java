package com.bribevan.ability.teleporter;

import java.util.function.DoublePredicate;

import javax.annotation.Nullable;

/**
 * Pure rules of 瞬移 (Flashing), with no Minecraft dependency so the directional
 * destination math and every scaling law can be unit tested on the JVM.
 */
public final class FlashingRules {

    private FlashingRules() {}

    /** Direction of a barrier jump, relative to where the player looks. */
    public enum Dir {
        /**
         * Wire ids are ordinals, so reordering or inserting constants changes the meaning of every
         * jump message.
         */
        LEFT, RIGHT, FORWARD, BACK;

        /** Wire id for the client→server jump message. */
        public int id() { return ordinal(); }

        /**
         * Ids come from the client. Anything outside 0..3 maps to null instead of throwing, and
         * callers drop the message.
         */
        public static @Nullable Dir byId(int id) {
            Dir[] all = values();
            return id >= 0 && id < all.length ? all[id] : null;
        }
    }

    /** EXP gained per completed barrier jump. */
    public static final float JUMP_EXP = 0.002f;

    /** Ticks of hover (≈2 s). */
    public static final int HOVER_TICKS = 40;
    /** Upward velocity per tick during the hover. */
    public static final double HOVER_BOOST = 0.072;

    /** Volume of the start / jump / end sounds. */
    public static final float SOUND_VOLUME = 0.5f;

    /** Minimum travel for a barrier jump. */
    public static final double MIN_JUMP = 0.5;

    /** Resolution of the barrier sweep, in blocks. */
    public static final double SWEEP_STEP = 0.25;

    /** Binary-search refinement steps inside a sweep (sub-block precision). */
    public static final int SWEEP_REFINE = 8;

    /** Linear interpolation from the lv0 value to the max value over exp 0..1. */
    public static float lerp(float lv0, float lvMax, float exp) {
        // Not clamped: an exp outside 0..1 extrapolates past both ends.
        return lv0 + (lvMax - lv0) * exp;
    }

    /** Start overload / start CP / jump CP / max ticks / distance / cooldown, each scaled by exp. */
    public static float startOverload(float exp) { return lerp(250f, 180f, exp); }

    public static float startCp(float exp) { return lerp(80f, 60f, exp); }

    public static float jumpCp(float exp) { return lerp(13f, 6f, exp); }

    /**
     * Truncates toward zero. For example, exp 0.3 gives 60 + 90 × 0.3 = 87 ticks.
     */
    public static int maxTicks(float exp) { return (int) lerp(60f, 150f, exp); }

    public static double distance(float exp) { return lerp(12f, 18f, exp); }

    public static int cooldown(float exp) { return (int) lerp(900f, 400f, exp); }

    /**
     * Unit direction for {@code dir} given the player's yaw/pitch (degrees, Minecraft
     * convention: yaw 0 faces +Z). Left/right are horizontal and perpendicular to the look
     * direction; forward/back follow the full look direction.
     */
    public static double[] direction(Dir dir, float yawDeg, float pitchDeg) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        double sinYaw = Math.sin(yaw);
        double cosYaw = Math.cos(yaw);
        // Left and right ignore pitch, so a sideways jump stays level. Forward at yaw 0 and pitch
        // 0 is (0, 0, 1), and a positive pitch (looking down) gives a negative y.
        return switch (dir) {
            case LEFT    -> new double[] { cosYaw, 0, sinYaw };
            case RIGHT   -> new double[] { -cosYaw, 0, -sinYaw };
            case FORWARD -> new double[] { -sinYaw * Math.cos(pitch), -Math.sin(pitch),
                    cosYaw * Math.cos(pitch) };
            case BACK    -> new double[] { sinYaw * Math.cos(pitch), Math.sin(pitch),
                    -cosYaw * Math.cos(pitch) };
        };
    }

    /**
     * Barrier sweep: the farthest distance (0..{@code distance}) reachable by stepping
     * {@link #SWEEP_STEP} at a time while {@code freeAt} holds, refined by a binary search
     * of {@link #SWEEP_REFINE} steps at the first blocked sample.
     */
    public static double sweep(double distance, DoublePredicate freeAt) {
        // Zero or negative distance means no travel, and the predicate is never queried.
        if (distance <= 0) return 0;
        double free = 0;
        for (double t = 0; t < distance; ) {
            // Clamping the last sample to distance means the far end is tested exactly, and the
            // loop ends when t reaches it.
            double next = Math.min(distance, t + SWEEP_STEP);
            if (!freeAt.test(next)) {
                // The search runs between the last free sample and the blocked one. Eight halvings
                // of a 0.25 gap leave about 0.001 blocks of error.
                double lo = free;
                double hi = next;
                for (int i = 0; i < SWEEP_REFINE; i++) {
                    double mid = (lo + hi) / 2;
                    if (freeAt.test(mid)) lo = mid;
                    else hi = mid;
                }
                // lo only moves to points that tested free. If the first sample is blocked and
                // none test free, it stays 0.
                return lo;
            }
            free = next;
            t = next;
        }
        return distance;
    }
}
