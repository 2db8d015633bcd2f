package com.bribevan.ability.electromaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure Magnetic Manipulation math — hold steering/position, throw gate, cost + exp scaling, placement cells. */
public final class MagManipRules {
    private MagManipRules() {}

    /** Range to grab a block. */
    public static final float GRAB_RANGE = 10.0f;
    /** The held block must be within this squared distance of the caster's eyes to be thrown. */
    public static final double MAX_THROW_DISTANCE_SQR = 25.0;            // 5²
    /** Range for aiming the throw target (entity / block / far point). */
    public static final float AIM_RANGE = 20.0f;
    /** Hold distance along the look ray, and the downward drop. */
    public static final double HOLD_DISTANCE = 2.0;
    public static final double HOLD_DROP = 0.1;
    /** Maximum per-tick hold speed toward the hold point. */
    public static final double HOLD_SPEED = 0.2;
    /** Keep the held block this much shy of a detected wall along the look ray. */
    public static final double HOLD_WALL_MARGIN = 0.6;
    /** Per-tick gravity. */
    public static final double GRAVITY = 0.04;
    /** Exp gained per throw. */
    public static final float EXP_GAIN = 0.005f;
    /** Maximum flight time of a thrown block, in ticks. */
    public static final int MAX_FLIGHT_TICKS = 1200;
    /** Furthest step along the hit face's normal tried as a placement cell. */
    public static final int MAX_FACE_STEPS = 10;
    /** Fraction of an entity's eye height used as the aim point. */
    public static final double AIM_EYE_FRACTION = 0.6;

    // ---- cost / throw scaling (exp 0 → 1) ----

    static float lerp(float a, float b, float t) {
        // Not clamped: t outside 0..1 extrapolates, so the scaling methods below pass exp through
        // clampExp first.
        return a + (b - a) * t;
    }

    private static float clampExp(float x) {
        return Math.max(0.0f, Math.min(1.0f, x));
    }

    /** CP cost of a throw: 140 → 270. */
    public static float cpCost(float exp) {
        // Cost rises with exp. For example, exp 0.5 gives 205 CP.
        return lerp(140.0f, 270.0f, clampExp(exp));
    }

    /** Overload cost of a throw: 35 → 20. */
    public static float overloadCost(float exp) {
        return lerp(35.0f, 20.0f, clampExp(exp));
    }

    /** Cooldown after a throw: 60 → 40 ticks. */
    public static int cooldownTicks(float exp) {
        // The cast truncates toward zero. Exp 0.5 gives 50 ticks, and exp 0.99 gives 40.2, which
        // becomes 40.
        return (int) lerp(60.0f, 40.0f, clampExp(exp));
    }

    /** Impact damage: 8 → 15. */
    public static float damage(float exp) {
        return lerp(8.0f, 15.0f, clampExp(exp));
    }

    /** Throw speed: 0.5 → 1.0 blocks/tick. */
    public static double throwSpeed(float exp) {
        return lerp(0.5f, 1.0f, clampExp(exp));
    }

    /** Throw gate: the block must be within {@link #MAX_THROW_DISTANCE_SQR} and the cost paid. */
    public static boolean canThrow(double distanceSqr, boolean paid) {
        // The comparison is strict, so a block exactly 5 blocks away (25.0) cannot be thrown.
        return distanceSqr < MAX_THROW_DISTANCE_SQR && paid;
    }

    /**
     * Whether a block state may be grabbed, given an already-resolved world context (no level
     * access). Requires a magnetic block; rejects block-entity blocks, excluded shapes (doors,
     * piston parts) and unbreakable blocks.
     */
    public static boolean isGrabbable(boolean magnetic, boolean hasBlockEntity, boolean excludedShape, boolean unbreakable) {
        return magnetic && !hasBlockEntity && !excludedShape && !unbreakable;
    }

    // ---- hold steering / position ----

    /** Scale for the hold speed: ramps from 0 to 1 as the squared distance grows to 4 (2 blocks). */
    public static double holdSpeedFactor(double distanceSqr) {
        // Negative input is clamped to 0. At 1 block away (squared 1) the factor is 0.25, and from
        // 2 blocks on it is 1.
        return distanceSqr < 4.0 ? Math.max(0.0, distanceSqr) / 4.0 : 1.0;
    }

    /**
     * Per-tick velocity that steers a held block toward its hold point: straight line, up to
     * {@link #HOLD_SPEED}, slowing down close to it and never overshooting.
     */
    public static Vec3 holdVelocity(Vec3 blockCenter, Vec3 holdPoint) {
        Vec3 d = holdPoint.subtract(blockCenter);
        double dist2 = d.lengthSqr();
        // Below this squared distance (1e-4 blocks) normalize() would divide by almost zero, so
        // the block simply stops.
        if (dist2 < 1.0e-8) {
            return Vec3.ZERO;
        }
        // Example: 0.5 blocks away gives dist2 0.25 and factor 0.0625, so speed is 0.0125 per
        // tick.
        double speed = HOLD_SPEED * holdSpeedFactor(dist2);
        // Capping at the remaining distance means a single tick never carries the block past the
        // hold point.
        return d.normalize().scale(Math.min(speed, Math.sqrt(dist2)));
    }

    /**
     * Where the player holds the block: along the look ray, pulled in so it stays
     * {@link #HOLD_WALL_MARGIN} shy of a wall ({@code wallDistance} = distance to the first solid
     * along the ray, or {@code NaN} for none), all clamped to {@link #HOLD_DISTANCE}, then dropped
     * by {@link #HOLD_DROP}.
     */
    public static Vec3 holdPoint(Vec3 eyePos, Vec3 lookDir, double wallDistance) {
        double d = HOLD_DISTANCE;
        if (!Double.isNaN(wallDistance)) {
            // Example: a wall at 1.5 puts the block at 0.9 along the ray. A wall closer than 0.6
            // gives 0, and the block sits at the eye minus the drop.
            d = Math.max(0.0, Math.min(d, wallDistance - HOLD_WALL_MARGIN));
        }
        // lookDir is assumed to be unit length; a longer vector pushes the point beyond
        // HOLD_DISTANCE.
        return eyePos.add(lookDir.scale(d)).subtract(0.0, HOLD_DROP, 0.0);
    }

    // ---- placement ----

    /** An integer block position, kept free of Minecraft types. */
    public record Cell(int x, int y, int z) {
        public Cell offset(int dx, int dy, int dz) {
            return new Cell(x + dx, y + dy, z + dz);
        }
    }

    /**
     * Cells to try, in order, when placing a block against a hit face: the hit cell, the cell in
     * front of the face, the remaining neighbours of the hit cell (closest to the front cell
     * first), then cells further out along the face normal up to {@link #MAX_FACE_STEPS}.
     */
    public static List<Cell> placementCandidates(Cell hit, int faceX, int faceY, int faceZ) {
        List<Cell> candidates = new ArrayList<>();
        // Hit and front come first, so placement prefers the hit cell itself, then the cell just
        // outside the face.
        Cell front = hit.offset(faceX, faceY, faceZ);
        candidates.add(hit);
        candidates.add(front);
        List<Cell> neighbors = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        Cell cell = hit.offset(dx, dy, dz);
                        // The front cell is already in the list; skipping it here keeps it from
                        // appearing twice.
                        if (!cell.equals(front)) {
                            neighbors.add(cell);
                        }
                    }
                }
            }
        }
        // List.sort is stable, so neighbours at equal distance keep the dx, dy, dz loop order.
        neighbors.sort(Comparator.comparingInt(c -> distSqr(c, front)));
        candidates.addAll(neighbors);
        // Step 1 is the front cell, so the walk starts at 2. For a unit face the list totals 36
        // cells: 2 + 25 neighbours + 9 steps.
        for (int step = 2; step <= MAX_FACE_STEPS; step++) {
            Cell cell = hit.offset(faceX * step, faceY * step, faceZ * step);
            // The check only matters when the face offset is not a unit step, since unit steps of
            // 2 or more lie outside the neighbourhood.
            if (!candidates.contains(cell)) {
                candidates.add(cell);
            }
        }
        return candidates;
    }

    private static int distSqr(Cell a, Cell b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
