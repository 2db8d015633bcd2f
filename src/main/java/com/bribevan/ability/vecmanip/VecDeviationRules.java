package com.bribevan.ability.vecmanip;

/**
 * Pure tuning model for 벡터 편향 (vec_deviation).
 *
 * <ul>
 *   <li><b>Entity stop</b> — holds entities and projectiles inside a {@link #RADIUS}
 *       sphere. An Overload cost is taken on activation, plus a continuous CP drain
 *       and a small Overload upkeep every tick.</li>
 *   <li><b>Cost falls with 경험치</b> — the per-tick CP drain and the per-entity cost
 *       both scale down from the base as mastery rises.</li>
 *   <li><b>Damage reduction</b> — cuts incoming player damage by a fraction that
 *       scales with 경험치 (40% → 90%, i.e. the hit is cut to 60% down to 10%).</li>
 * </ul>
 */
public final class VecDeviationRules {
    private VecDeviationRules() {}

    /** Radius (blocks) of the stop sphere. */
    public static final double RADIUS = 5.0D;

    /** Skill 경험치 gained per unit of difficulty of an entity stopped while the field is up. */
    public static final float EXP_ENTITY = 0.001F;

    /** Skill 경험치 gained per point of damage reduced. */
    public static final float EXP_DAMAGE = 0.0006F;

    /** Incoming hits above this are <em>not</em> reduced — huge boss attacks punch
     *  through the deflector. */
    public static final float MAX_REDUCIBLE_DAMAGE = 9999.0F;

    /** Sound volume for a damage reduction. */
    public static final float HIT_SOUND_VOLUME = 0.5F;
    /** Sound volume for an entity stop. */
    public static final float STOP_SOUND_VOLUME = 0.4F;

    /**
     * Unclamped, so exp outside 0..1 extrapolates. For example, damageCut(1.2) is 1.0, which
     * removes the whole hit.
     */
    static float lerp(float lo, float hi, float t) {
        return lo + (hi - lo) * t;
    }

    // ----- Costs (exp → value) -----
    /** One-shot Overload cost on activation, by 경험치 (lighter as mastery rises). */
    public static float initialOverload(float exp) {
        return lerp(80F, 50F, exp);
    }

    /** CP held per tick for the field's maintenance, by 경험치. */
    public static float cpHold(float exp) {
        return lerp(13F, 5F, exp);
    }

    /** Base CP/tick drained on top of the hold cost, by 경험치. */
    public static float cpBase(float exp) {
        return lerp(5F, 2.5F, exp);
    }

    /** Total CP drained per tick while the field is up. */
    public static float cpPerTick(float exp) {
        // Example: 18 CP/tick at exp 0 and 7.5 at exp 1.
        return cpHold(exp) + cpBase(exp);
    }

    /** Small recurring Overload upkeep while the deflector stays up. */
    public static float overloadPerTick(float exp) {
        return lerp(0.5F, 0.2F, exp);
    }

    /** CP spent to stop one entity, scaled by its difficulty: 15 per unit of
     *  difficulty, down to 12 at max 경험치. */
    public static float entityCost(float exp, float difficulty) {
        // Example: difficulty 2 costs 30 CP at exp 0 and 24 at max exp.
        return lerp(15F, 12F, exp) * difficulty;
    }

    /** CP spent to reduce one incoming hit, by 경험치. */
    public static float hitCost(float exp) {
        // Follows the same curve as entityCost at difficulty 1.
        return lerp(15F, 12F, exp);
    }

    // ----- Damage reduction -----
    /** Fraction cut off an incoming hit, by 경험치 (0.4 = 40% → 0.9 = 90%). */
    public static float damageCut(float exp) {
        return lerp(0.4F, 0.9F, exp);
    }

    /** Whether {@code damage} should be reduced at all: positive, not a bypassing /
     *  uncancellable damage, and within the {@link #MAX_REDUCIBLE_DAMAGE} cap (bosses
     *  punch through). */
    public static boolean reduces(float damage, boolean bypassesInvulnerability) {
        // NaN fails damage > 0 and is left alone. The cap is inclusive, so a hit of exactly 9999
        // is still reduced.
        return damage > 0F && !bypassesInvulnerability && damage <= MAX_REDUCIBLE_DAMAGE;
    }

    /** Reduced damage after the cut. */
    public static float reducedDamage(float damage, float exp) {
        // Example: 10 damage becomes 6 at exp 0, 3.5 at exp 0.5 and 1 at exp 1.
        return damage * (1F - damageCut(exp));
    }

    /** Skill 경험치 for stopping an entity of the given difficulty. */
    public static float entityExp(float difficulty) {
        return EXP_ENTITY * difficulty;
    }

    /** Skill 경험치 for a damage reduction. */
    public static float damageExp(float damage) {
        // Takes the pre-cut amount, so a 10-point hit gives 0.006 exp whatever the cut.
        return EXP_DAMAGE * damage;
    }
}
