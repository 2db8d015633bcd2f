package com.bribevan.ability.vecmanip;

/**
 * Pure tuning model for 벡터 반사 (vec_reflection).
 *
 * <ul>
 *   <li><b>Costs</b> — CP per tick, per entity (scaled by difficulty) and per hit
 *       (scaled by damage), all falling as 경험치 rises.</li>
 *   <li><b>Reflection ratio</b> — the reflected share of a hit rises with 경험치
 *       from 60% to 120% ({@link #reflectRatio}).</li>
 *   <li><b>Reflectable</b> — a positive hit up to {@link #MAX_REFLECTABLE_DAMAGE}
 *       from a real attacker other than the player, that doesn't bypass
 *       invulnerability and isn't itself a reflection.</li>
 * </ul>
 */
public final class VecReflectionRules {
    private VecReflectionRules() {}

    /** Attackers within this many blocks of the player can be reflected. */
    public static final double RANGE = 4.0D;

    /** How far to look for the attacker — well past {@link #RANGE}. */
    public static final double AIM_RANGE = 20.0D;

    /** Maximum number of scan steps. */
    public static final int SCAN_LIMIT = 16;

    /** Skill 경험치 gained per unit of difficulty of a deflected attacker. */
    public static final float EXP_ENTITY = 0.0008F;

    /** Skill 경험치 gained per point of damage reflected. */
    public static final float EXP_DAMAGE = 0.0004F;

    /** Incoming hits above this are likely boss one-shots — not reflectable. */
    public static final float MAX_REFLECTABLE_DAMAGE = 9999F;

    /** Sound volume for a reflection. */
    public static final float SOUND_VOLUME = 0.5F;

    /** Pulse length, in ticks. */
    public static final int PULSE_TICKS = 20;

    /**
     * Unclamped, so exp above 1 pushes reflectRatio past 1.2. For example, exp 1.5 gives 1.5.
     */
    static float lerp(float lo, float hi, float t) {
        return lo + (hi - lo) * t;
    }

    /** Overload headroom the field keeps, by 경험치 (lower as mastery rises). */
    public static float overloadKeep(float exp) {
        // Example: at exp 0.5 the field keeps 300.
        return lerp(350F, 250F, exp);
    }

    /** Continuous CP/tick while the reflector is up, by 경험치. */
    public static float cpPerTick(float exp) {
        return lerp(15F, 11F, exp);
    }

    /** CP cost to deflect an entity, scaled by its difficulty, by 경험치. */
    public static float cpPerEntity(float exp, float difficulty) {
        // Example: difficulty 1 costs 300 CP at exp 0 and 160 at max exp.
        return difficulty * lerp(300F, 160F, exp);
    }

    /** CP cost to reflect a hit of {@code damage} — scales with the hit, so a big
     *  attack costs more than a small one. */
    public static float cpPerDamage(float exp, float damage) {
        // Example: a 10-point hit costs 200 CP at exp 0 and 150 at max exp.
        return lerp(20F, 15F, exp) * damage;
    }
    /** Fraction of the received damage reflected — low at first (you lose more than
     *  you send back), rising past 1.0 with mastery to 1.2 at max 경험치. */
    public static float reflectRatio(float exp) {
        return lerp(0.6F, 1.2F, exp);
    }

    /** Damage actually reflected for {@code damage} received, at this 경험치. */
    public static float reflectedDamage(float exp, float damage) {
        // Example: 10 received at exp 0.5 sends back 9, and 12 at max exp.
        return reflectRatio(exp) * damage;
    }

    /** Skill 경험치 for deflecting an attacker of the given difficulty. */
    public static float expPerEntity(float difficulty) {
        return EXP_ENTITY * difficulty;
    }

    /** Skill 경험치 for a reflection. */
    public static float expPerDamage(float damage) {
        return EXP_DAMAGE * damage;
    }

    /** Whether the Overload plus the kept headroom stays under the maximum. */
    public static boolean overloadFits(float overload, float keep, float maxOverload) {
        // The comparison is strict. With keep 350 and a max of 500, overload 150 does not fit but
        // 149 does.
        return overload + keep < maxOverload;
    }

    /** The reflectability of one incoming hit, lifted off its real source for testing. */
    public record Hit(
            float damage,
            boolean hasAttacker,
            boolean attackerIsSelf,
            boolean bypassesInvulnerability,
            boolean alreadyReflected
    ) {}

    /** Whether this single hit may be absorbed and reflected: positive, sane-sized
     *  (not a boss one-shot), has a real non-self attacker, not a bypasses-invulnerability
     *  hit, and not itself a reflection returning home. */
    public static boolean isReflectable(Hit hit) {
        // NaN damage fails both bounds and is rejected, while a hit of exactly 9999 is still
        // reflectable.
        return hit.damage() > 0F && hit.damage() <= MAX_REFLECTABLE_DAMAGE
                && hit.hasAttacker() && !hit.attackerIsSelf()
                && !hit.bypassesInvulnerability() && !hit.alreadyReflected();
    }

}
