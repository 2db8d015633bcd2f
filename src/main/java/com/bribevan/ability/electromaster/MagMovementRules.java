package com.bribevan.ability.electromaster;

import net.minecraft.world.phys.Vec3;

/**
 * Pure Magnetic Movement constants/scaling. Integration (attraction, steering, collision) in
 * {@link MagMovementSkill}.
 */
public final class MagMovementRules {
    private MagMovementRules() {
    }

    /** Flight range. */
    public static final float RANGE = 25.0f;

    /** Weak-magnetic blocks become a valid target at/above this exp. */
    public static final float WEAK_BLOCK_MIN_EXP = 0.60f;

    /** Constant movement speed (blocks/tick). */
    public static final double SPEED = 1.0;

    /** Per-tick acceleration toward the desired heading. */
    public static final double ACCEL = 0.08;

    /**
     * If the server's and client's velocity <em>magnitudes</em> (squared) disagree by more than this
     * the server resets its motion to the client-reported one.
     */
    public static final double RESYNC_THRESHOLD = 0.5;

    /** Below this distance to the target the player is considered arrived. */
    public static final double MIN_DISTANCE = 0.05;

    /** Minimum exp gained per flight. */
    public static final float MIN_EXP_GAIN = 0.005f;

    /** Exp gained per block flown. */
    public static final float EXP_PER_BLOCK = 0.0011f;

    /** Overload cost (exp 0 → 1): 60 → 30. */
    public static float overloadCost(float exp) {
        // No clamp here: exp above 1 pushes the cost below 30. Example: exp 0.5 gives 45.
        return lerp(60.0f, 30.0f, exp);
    }

    /** Continuous CP drain while gliding (exp 0 → 1): 15 → 8. */
    public static float cpPerTick(float exp) {
        // Example: exp 0.5 drains 11.5 CP per tick.
        return lerp(15.0f, 8.0f, exp);
    }

    /**
     * Whether a raycast hit type is a valid target. Weak-magnetic blocks additionally require
     * {@link #WEAK_BLOCK_MIN_EXP}. Magnetic entities and blocks pass; non-magnetic blocks and misses
     * don't. Resolving the hit kind from the raycast happens in the integration layer.
     */
    public static boolean isValidTarget(HitKind kind, float exp) {
        // The switch lists every HitKind with no default, so adding a constant fails to compile
        // until it is handled here.
        return switch (kind) {
            case MAGNETIC_BLOCK, MAGNETIC_ENTITY -> true;
            // The bound is inclusive: exp exactly 0.60 already accepts weak blocks.
            case WEAK_MAGNETIC_BLOCK -> exp >= WEAK_BLOCK_MIN_EXP;
            case NONE, NON_MAGNETIC -> false;
        };
    }

    /** What the raycast struck, abstracted so the rules stay Minecraft-free. */
    public enum HitKind {
        NONE,
        NON_MAGNETIC,
        MAGNETIC_BLOCK,
        WEAK_MAGNETIC_BLOCK,
        MAGNETIC_ENTITY
    }

    /** Exp gained for having flown {@code distanceTraveled} blocks, at least {@link #MIN_EXP_GAIN}. */
    public static float expGain(double distanceTraveled) {
        // Example: 10 blocks gives 0.011. Below about 4.55 blocks the 0.005 floor applies.
        return Math.max(MIN_EXP_GAIN, (float) (EXP_PER_BLOCK * distanceTraveled));
    }

    static float lerp(float a, float b, float exp) {
        return a + (b - a) * exp;
    }

    /** Unit (or zero) desired velocity from {@code current} toward {@code target}. */
    public static Vec3 desiredVelocity(Vec3 current, Vec3 target) {
        Vec3 delta = target.subtract(current);
        double dist = delta.length();
        // Within the arrival radius the desired velocity is zero, which avoids dividing by a tiny
        // distance and lets nextVelocity brake.
        if (dist < MIN_DISTANCE) {
            return Vec3.ZERO;
        }
        // The result has magnitude 1 whatever the distance; nearness only matters through the
        // arrival radius.
        return delta.scale(1.0 / dist);
    }

    /**
     * Moves {@code current} velocity at most {@code maxAccel} toward {@code desired} (per-axis
     * saturating accel).
     */
    public static Vec3 nextVelocity(Vec3 current, Vec3 desired, double maxAccel) {
        // Each axis is limited separately, so the vector can change by up to ACCEL·√3 per tick.
        // Going from rest to (1,0,0) takes 13 ticks.
        return new Vec3(approach(current.x, desired.x, maxAccel),
                approach(current.y, desired.y, maxAccel),
                approach(current.z, desired.z, maxAccel));
    }

    /** Moves {@code from} toward {@code to} by at most {@code step}. */
    static double approach(double from, double to, double step) {
        if (from < to) {
            // The value stops at the target, so a step never overshoots; an equal value comes back
            // unchanged.
            return Math.min(to, from + step);
        }
        return Math.max(to, from - step);
    }

    /**
     * Whether to reset to the client-reported velocity: their <em>magnitudes</em> (squared)
     * disagree by more than {@link #RESYNC_THRESHOLD}.
     */
    public static boolean shouldResync(Vec3 server, Vec3 client) {
        // Only magnitudes are compared, so a pure direction mismatch never resyncs. Example:
        // speeds 1.0 and 0.5 give 1 − 0.25 = 0.75, which resyncs.
        return Math.abs(server.lengthSqr() - client.lengthSqr()) > RESYNC_THRESHOLD;
    }

    /**
     * One server tick of gliding: pick the base velocity (the client's if the magnitudes diverge,
     * else the server's), then steer it toward the target. Applying the result is the integration
     * layer's job.
     */
    public static Vec3 step(Vec3 serverVel, Vec3 clientVel, Vec3 current, Vec3 target) {
        // Pick the base before steering.
        Vec3 base = shouldResync(serverVel, clientVel) ? clientVel : serverVel;
        // Steering starts from the resynced base, so the client's velocity is also limited by
        // ACCEL this tick.
        return nextVelocity(base, desiredVelocity(current, target), ACCEL);
    }
}
