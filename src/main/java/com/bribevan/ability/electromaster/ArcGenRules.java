package com.bribevan.ability.electromaster;

/**
 * Pure arc-generator rules shared by the level-up formula and the beam resolver.
 * Keeping the probabilistic and advancement rules here makes trigger handling testable.
 */
public final class ArcGenRules {
    public static final double CREEPER_CHARGE_PROB = 0.3;
    public static final double FISH_PROB = 0.1;
    public static final float FISH_MIN_EXP = 0.5f;
    public static final double ENTITY_HITBOX_INFLATE = 0.3;

    public enum HitKind { ENTITY, BLOCK, MISS, PROTECTED_PLAYER }

    public enum BlockAction { NONE, DROP_FISH, IGNITE }

    private ArcGenRules() {
    }

    /**
     * Linear interpolation; t is not clamped, so mastery outside 0-1 extrapolates past both ends.
     */
    static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    // ---- Level-up formula ------------------------------------------------------------------

    /** CP cost per shot. */
    public static float cpCost(float exp) {
        // Cost rises with mastery: 30 CP at 0, 50 at 0.5, 70 at 1.
        return lerp(30f, 70f, exp);
    }

    /** Instantaneous Overload added per shot. */
    public static float overloadCost(float exp) {
        return lerp(18f, 11f, exp);
    }

    /** Beam reach in blocks. */
    public static float range(float exp) {
        return lerp(6f, 15f, exp);
    }

    /** Raw attack damage dealt to an entity before the damage scale. */
    public static float baseDamage(float exp) {
        return lerp(5f, 9f, exp);
    }

    /** Cooldown in ticks between shots. */
    public static int cooldownTicks(float exp) {
        // The cast truncates toward zero: mastery 0.25 gives 12.5, so 12 ticks; mastery 1 gives 5.
        return (int) lerp(15f, 5f, exp);
    }

    /** Probability (0-1) that a hit block is set on fire. */
    public static double igniteProb(float exp) {
        return lerp(0f, 0.6f, exp);
    }

    /**
     * Probability (0-1) that a water block the beam hits drops a cooked cod, only above
     * {@link #FISH_MIN_EXP}.
     */
    public static double fishProb(float exp) {
        // The test is strictly above, so mastery of exactly 0.5 still yields no fish; above it the
        // chance stays a flat 0.1.
        return exp > FISH_MIN_EXP ? FISH_PROB : 0.0;
    }

    // ---- Mastery gain ----------------------------------------------------------------------

    /** Mastery gain for one shot: hitting an entity grants more than hitting a block. */
    public static float expGain(HitKind kind, float exp) {
        return switch (kind) {
            case ENTITY -> lerp(0.0048f, 0.0072f, exp);
            case BLOCK -> lerp(0.0018f, 0.0027f, exp);
            // Misses and players the beam may not harm grant nothing, so such shots earn no
            // mastery.
            case MISS, PROTECTED_PLAYER -> 0.0f;
        };
    }

    // ---- Block-hit resolution --------------------------------------------------------------

    /**
     * Resolves what the beam does to a hit block: a water block may drop a cooked cod for the
     * caller to spawn; any other block may be set on fire one air block above. A single roll
     * decides.
     */
    public static BlockAction blockAction(boolean water, float exp, double roll) {
        // Water and fire are exclusive: a water hit can only drop fish, never ignite. The roll is
        // expected in 0-1, as from nextDouble.
        if (water) {
            return roll < fishProb(exp) ? BlockAction.DROP_FISH : BlockAction.NONE;
        }
        return roll < igniteProb(exp) ? BlockAction.IGNITE : BlockAction.NONE;
    }

    /** Rolls a hit creeper's charging against {@link #CREEPER_CHARGE_PROB}. */
    public static boolean shouldChargeCreeper(double roll) {
        return roll < CREEPER_CHARGE_PROB;
    }

    /** Beam friendly-fire gate for player targets: both the option and the server must allow it. */
    public static boolean canDamagePlayer(boolean attackPlayerOption, boolean serverAllowsHarm) {
        return attackPlayerOption && serverAllowsHarm;
    }
}
