package com.bribevan.ability.teleporter;

/**
 * Pure rules of 屠宰 (Flesh Ripping), with no Minecraft dependency so every scaling
 * law can be unit tested on the JVM.
 */
public final class FleshRippingRules {

    private FleshRippingRules() {}

    /** EXP gained per rip that actually dealt damage. */
    public static final float EXP_HIT = 0.005f;

    /** Chance (and duration) of the "disgust" side effect per rip. */
    public static final float DISGUST_PROB = 0.05f;
    /**
     * 100 ticks is 5 seconds at the standard 20 ticks per second.
     */
    public static final int DISGUST_TICKS = 100;

    /** Volume of Flesh Ripping sounds. */
    public static final float SOUND_VOLUME = 0.5f;

    /** Amount of blood particles around the victim. */
    public static final int BLOOD_MIN = 3;
    public static final int BLOOD_MAX = 5;

    /** Size range of each blood particle. */
    public static final float BLOOD_SIZE_MIN = 0.5f;
    public static final float BLOOD_SIZE_MAX = 0.9f;

    /** Linear interpolation from the lv0 value to the max value over exp 0..1. */
    public static float lerp(float lv0, float lvMax, float exp) {
        // Not clamped: an exp outside 0..1 extrapolates.
        return lv0 + (lvMax - lv0) * exp;
    }

    /**
     * CP rises with exp: 130 at 0, 200 at 0.5, 270 at 1.
     */
    public static float cp(float exp) { return lerp(130f, 270f, exp); }

    public static float overload(float exp) { return lerp(60f, 50f, exp); }

    public static float range(float exp) { return lerp(6f, 14f, exp); }

    public static float damage(float exp) { return lerp(5f, 12f, exp); }

    /**
     * Truncates toward zero. For example, exp 0.5 gives 65 ticks.
     */
    public static int cooldownTicks(float exp) { return (int) lerp(90f, 40f, exp); }

    /** Whether a disgust roll in {@code [0,1)} lands. */
    public static boolean disgusted(double roll) { return roll < DISGUST_PROB; }
}
