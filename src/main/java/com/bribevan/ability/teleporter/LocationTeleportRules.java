package com.bribevan.ability.teleporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure rules of 长途跳跃 (Long Jump), with no Minecraft dependency so every
 * branch can be unit tested on the JVM.
 */
public final class LocationTeleportRules {

    private LocationTeleportRules() {}

    /** Maximum saved locations. */
    public static final int MAX_LOCATIONS = 16;

    /** Maximum name length, in code points. */
    public static final int MAX_NAME_LENGTH = 16;

    /** Radius around the caster in which carried entities are searched. */
    public static final double CARRY_RADIUS = 5.0;
    /** A mob can be carried only when {@code width² × height} stays under this volume. */
    public static final double MAX_CARRY_VOLUME = 80.0;

    /** Overload of a cast. */
    public static final float OVERLOAD = 240f;

    /** Exp that cross-dimension casts must exceed. */
    public static final float CROSS_DIMENSION_EXP = 0.8f;

    /** From this distance on a cast counts as a "long jump" for the EXP bonus. */
    public static final double LONG_JUMP = 200.0;

    /** EXP gain for an ordinary / long-distance cast. */
    public static final float EXP_GAIN = 0.015f;
    public static final float EXP_GAIN_LONG = 0.03f;

    /** Sound volume. */
    public static final float SOUND_VOLUME = 0.4f;

    /** Largest ring radius searched for a safe spot around the target. */
    public static final int SEARCH_RADIUS = 1;
    /** Vertical offsets tried within each ring, in order. */
    private static final int[] SEARCH_DY = {0, 1, 2, -1};

    /**
     * {@code (dx, dy, dz)} safe-spot offsets around the target, narrowest ring first and the
     * {@link #SEARCH_DY} order within a ring, radius capped at {@link #SEARCH_RADIUS}
     * (Chebyshev distance).
     */
    public static List<int[]> searchOffsets() {
        // Ring 0 yields 4 offsets in the target's own column, and ring 1 yields 8 columns × 4 dy =
        // 32, for 36 in total. All of a ring comes before the next ring.
        List<int[]> out = new ArrayList<>();
        for (int r = 0; r <= SEARCH_RADIUS; r++) {
            for (int dy : SEARCH_DY) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                            out.add(new int[]{dx, dy, dz});
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Linear interpolation by exp 0..1. */
    public static float lerp(float lv0, float lvMax, float exp) {
        return lv0 + (lvMax - lv0) * exp;
    }

    /** Linearly falls 200 (0 exp) -> 150 (max exp). */
    public static float cpBase(float exp) {
        return lerp(200f, 150f, exp);
    }

    /** {@code sqrt(min(800, max(0, distance)))}, floored at 8. */
    public static double distanceFactor(double distance) {
        // For example, 100 blocks gives 10, and 30 blocks gives √30 ≈ 5.5, floored to 8. From 800
        // blocks on the factor stays √800 ≈ 28.3, and a negative distance gives 8.
        return Math.max(8.0, Math.sqrt(Math.min(800.0, Math.max(0.0, distance))));
    }

    /** {@code cpBase(exp) × distanceFactor(distance) × (crossDim ? 2 : 1)}. */
    public static float cpCost(float exp, double distance, boolean crossDimension) {
        // For example, exp 0 over 100 blocks costs 200 × 10 = 2000 CP, or 4000 across dimensions.
        return (float) (cpBase(exp) * distanceFactor(distance) * (crossDimension ? 2 : 1));
    }

    /** Fixed overload, independent of exp. */
    public static float overload() {
        return OVERLOAD;
    }

    /** 30 (0 exp) -> 20 (max exp). */
    public static int cooldown(float exp) {
        // Truncates toward zero. For example, exp 0.5 gives 25.
        return (int) lerp(30f, 20f, exp);
    }

    /** {@link #EXP_GAIN} below {@link #LONG_JUMP}, {@link #EXP_GAIN_LONG} from there on. */
    public static float expGain(double distance) {
        // A cast of exactly LONG_JUMP blocks already earns the long gain.
        return distance < LONG_JUMP ? EXP_GAIN : EXP_GAIN_LONG;
    }

    /** Cross-dimension casting needs exp above {@link #CROSS_DIMENSION_EXP}. */
    public static boolean canCrossDimension(float exp) {
        // Strictly above: an exp of exactly 0.8 cannot cross dimensions.
        return exp > CROSS_DIMENSION_EXP;
    }

    /** The list fits another location while under the {@link #MAX_LOCATIONS} cap. */
    public static boolean canAdd(int size) {
        return size < MAX_LOCATIONS;
    }

    /** {@code index} addresses an existing location of a list with {@code size} entries. */
    public static boolean isValidIndex(int index, int size) {
        return index >= 0 && index < size;
    }

    /**
     * Non-consuming precondition check, in order: missing dimension, insufficient exp for a
     * cross-dimension cast, not enough CP.
     */
    public static Problem check(boolean dimensionExists, boolean crossDimension, float exp, boolean enoughCp) {
        // Only the first failing reason is reported, so this order decides which problem the
        // player hears about.
        if (!dimensionExists) return Problem.MISSING_DIMENSION;
        if (crossDimension && !canCrossDimension(exp)) return Problem.CROSS_DIMENSION_EXP;
        if (!enoughCp) return Problem.CP;
        return Problem.NONE;
    }

    /** The reason a cast won't run, checked before anything is consumed. */
    public enum Problem { NONE, MISSING_DIMENSION, CROSS_DIMENSION_EXP, CP }

    /**
     * Sanitizes a player-typed location name: strips control chars and the {@code §}
     * format character, trims, and caps at {@link #MAX_NAME_LENGTH} code points.
     */
    public static String sanitizeName(String raw) {
        // Null is treated as empty input.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // Drops C0 and C1 controls, DEL and §, so "  ab§c " becomes "abc".
        raw.codePoints()
                .filter(cp -> cp >= 0x20 && cp != 0x7F && cp != 0xA7 && !Character.isISOControl(cp))
                .forEach(out::appendCodePoint);
        String trimmed = out.toString().strip();
        // Length counts code points, so a surrogate pair is never split. The second strip removes
        // whitespace exposed by the cut, so the result can be shorter than 16.
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_NAME_LENGTH) {
            trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0, MAX_NAME_LENGTH)).strip();
        }
        return trimmed;
    }

    /** Whether an entity may be carried along with the caster. */
    public static boolean canCarry(boolean isPlayer, boolean hostile, boolean ownedByCaster,
                                   boolean leashedToCaster, boolean ridingWithCaster,
                                   double width, double height) {
        // Players and hostile mobs are refused regardless of ownership, leash or riding.
        if (isPlayer || hostile) return false;
        // For example, width 0.9 and height 1.4 give 0.81 × 1.4 ≈ 1.13, which passes. Width 4 and
        // height 5 give exactly 80, which is refused.
        if (width * width * height >= MAX_CARRY_VOLUME) return false;
        return ownedByCaster || leashedToCaster || ridingWithCaster;
    }
}
