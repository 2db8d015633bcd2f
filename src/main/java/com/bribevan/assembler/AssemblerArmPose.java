package com.bribevan.assembler;

/**
 * Procedural motion for the assembler's three robot arms.
 * <p>
 * Each arm is a planar chain with a base yaw: a yaw about the mount's vertical axis, then
 * shoulder / elbow / wrist rotations in the arm plane. {@link #work} solves a two-bone IK so the
 * tip follows a path over the tray, {@link #rest} is a fixed held pose, and {@link #pose} blends
 * between them. {@link #tip} runs the forward chain.
 */
public final class AssemblerArmPose {
    /** How many arms the assembler carries. */
    public static final int ARMS = 3;
    /** Model-space Y of the tray surface the arms are mounted on. */
    public static final float TABLE_TOP = 10.0f;
    /** Vertical distance from the tray surface up to each arm's shoulder (mount) point. */
    public static final float SHOULDER_H = 2.2f;

    /** Link lengths (model px). */
    public static final float LOWER = 4.0f;
    public static final float UPPER = 4.0f;
    public static final float HEAD  = 1.8f;
    /** Lowest work-tip height above the tray surface during the working swing. */
    public static final float WORK_TIP_H = 0.6f;

    /** Length of one working cycle (ticks). */
    public static final int WORK_PERIOD_TICKS = 40;
    /** Curl angular rate (rad/tick) — {@code 2π / WORK_PERIOD_TICKS}. */
    public static final float OMEGA = (float)(Math.PI * 2 / WORK_PERIOD_TICKS);
    /** Tick within the working cycle at which the arms touch the work. */
    public static final int WORK_TOUCH_TICK = 10;
    /** Ticks to blend between the rest and working poses. */
    public static final float BLEND_TICKS = 15.0f;

    /** Arm mount points (x, z) in model px, around the centre (8, 8). */
    public static final float[][] MOUNT = {{13.5f, 8.0f}, {8.0f, 13.5f}, {2.5f, 8.0f}};
    /** Horizontal yaw (°) of each arm — −90° for the +X mount, 180° for +Z, +90° for −X. */
    public static final float[] MOUNT_YAW_DEG = {-90.0f, 180.0f, 90.0f};
    /** Horizontal reach (model px). */
    public static final float REACH = 5.5f;
    /** Shoulder angle (rad) of the rest pose, −22.5°. */
    public static final float REST_SHOULDER = (float)Math.toRadians(-22.5);
    /** Upper arm's absolute in-plane angle (rad) at rest, 135°. */
    public static final float REST_UPPER_ABS = (float)Math.toRadians(135.0);
    /** Head's absolute in-plane angle (rad) at rest, π. */
    public static final float HEAD_ABS = (float)Math.PI;

    private AssemblerArmPose() {}

    /** A full articulation: base yaw plus the three in-plane hinge angles, all radians. */
    public record Pose(float yaw, float shoulder, float elbow, float wrist) {}

    /** The held rest articulation: shoulder at {@link #REST_SHOULDER}, upper arm at
     *  {@link #REST_UPPER_ABS}, and the wrist set so the head's absolute angle is π. */
    public static Pose rest() {
        // Elbow and wrist are relative, so absolute angles sum: shoulder −22.5°, elbow 157.5°
        // brings the upper arm to 135°, wrist 45° brings the head to 180°.
        return new Pose(0f, REST_SHOULDER, REST_UPPER_ABS - REST_SHOULDER, (float)Math.PI - REST_UPPER_ABS);
    }

    /**
     * The working articulation at {@code workTime}. The tip follows a sinusoidal path over the tray
     * once per {@link #WORK_PERIOD_TICKS}; shoulder and elbow come from a two-bone IK solve, and the
     * wrist keeps the head at an absolute angle of π.
     */
    public static Pose work(float workTime) {
        // One cycle is 40 ticks. At workTime 10, t = π/2 and sin t = 1, giving x = 5.5 and y =
        // 0.6, the lowest tip point, which is WORK_TOUCH_TICK.
        double t = workTime * OMEGA;
        // Tip target: horizontal distance and height above the tray, both swinging with t.
        double x = 4.7 + 0.8 * Math.sin(t);
        double y = WORK_TIP_H + 0.9 * (0.5 - 0.5 * Math.sin(t));
        double wx = x;
        // The head points straight down (absolute π), so the wrist sits HEAD above the tip. At
        // tick 10, wy = 0.6 + 1.8 − 2.2 = 0.2.
        double wy = y + HEAD - SHOULDER_H; // wrist point: the head length above the tip, relative to the shoulder
        // Clamped to 0.5..7.99 so the law-of-cosines terms never divide by zero and the chain
        // never locks fully straight.
        double d = Math.min(Math.max(Math.hypot(wx, wy), 0.5), UPPER + LOWER - 0.01);
        // Angles are measured from vertical-up, matching tip(), where sin gives reach and cos
        // gives height.
        double phi = Math.atan2(wx, wy);
        // clamp keeps rounding error from pushing the cosine outside −1..1, where acos returns
        // NaN.
        double alpha = Math.acos(clamp((UPPER * UPPER + d * d - LOWER * LOWER) / (2 * UPPER * d)));
        double beta = Math.acos(clamp((LOWER * LOWER + UPPER * UPPER - d * d) / (2 * LOWER * UPPER)));
        float shoulder = (float)(phi - alpha);
        float elbow = (float)(Math.PI - beta);
        // Keeps shoulder + elbow + wrist = π, so the head stays pointing down whatever the IK
        // gives.
        float wrist = (float)Math.PI - shoulder - elbow;
        // Slow lateral sway at half the swing rate.
        float yaw = (float)(0.2 * Math.sin(t * 0.5 - Math.PI / 4));
        return new Pose(yaw, shoulder, elbow, wrist);
    }

    /**
     * Blends from the rest pose to the working pose at {@code workTime} by {@code blend}, eased
     * with smoothstep; {@code blend <= 0} returns the rest pose.
     */
    public static Pose pose(float blend, float workTime) {
        Pose rest = rest();
        // Skips the IK solve entirely; rest has yaw 0, so only the mount yaw applies.
        if (blend <= 0.0f) return rest;
        // smooth clamps to 0..1, so a blend above 1 yields the pure working pose.
        float s = smooth(blend);
        Pose w = work(workTime);
        return new Pose(
                lerp(rest.yaw, w.yaw, s),
                lerp(rest.shoulder, w.shoulder, s),
                lerp(rest.elbow, w.elbow, s),
                lerp(rest.wrist, w.wrist, s));
    }

    /**
     * Moves the blend of arm {@code active} toward 1 and every other arm's toward 0, by
     * {@code dt / BLEND_TICKS} with {@code dt} clamped to 0..5. An {@code active} that matches no arm
     * lets every arm return to rest. Mutates {@code blend} in place.
     */
    public static void step(float[] blend, float dt, int active) {
        // A clamped dt caps one update at 5/15 = 1/3 of the full blend; a negative dt moves
        // nothing. A full transition takes 15 ticks.
        float step = Math.max(0.0f, Math.min(dt, 5.0f)) / BLEND_TICKS;
        for (int i = 0; i < blend.length; i++) {
            float target = (i == active) ? 1.0f : 0.0f;
            // Steps toward the target without overshooting it. A value outside 0..1 is also walked
            // back toward its target.
            blend[i] = blend[i] < target
                    ? Math.min(target, blend[i] + step)
                    : Math.max(target, blend[i] - step);
        }
    }

    /** Forward chain: the model-space position (x, y, z) of {@code arm}'s tip in pose {@code p}. */
    public static double[] tip(int arm, Pose p) {
        // arm must be 0..ARMS-1 or the array lookup throws. With sin on x and cos on z, a −90° yaw
        // sends positive reach toward −X, inward from the +X mount.
        double yaw = Math.toRadians(MOUNT_YAW_DEG[arm]) + p.yaw;
        double a1 = p.shoulder;
        double a2 = a1 + p.elbow;
        // Running sums give absolute angles; a3 is the head's.
        double a3 = a2 + p.wrist;
        double hor = LOWER * Math.sin(a1) + UPPER * Math.sin(a2) + HEAD * Math.sin(a3);
        double ver = SHOULDER_H + LOWER * Math.cos(a1) + UPPER * Math.cos(a2) + HEAD * Math.cos(a3);
        double x = MOUNT[arm][0] + hor * Math.sin(yaw);
        double y = TABLE_TOP + ver;
        double z = MOUNT[arm][1] + hor * Math.cos(yaw);
        return new double[] { x, y, z };
    }

    private static double clamp(double v) { return Math.max(-1.0, Math.min(1.0, v)); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static float smooth(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return c * c * (3f - 2f * c);
    }
}
