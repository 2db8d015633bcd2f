package com.bribevan.ability.electromaster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Pure body-intensify rules shared by the level-up formula and the buff roller.
 * Charging is held with the key; releasing after the minimum charge performs the cast.
 */
public final class BodyIntensifyRules {
    /** Amplifier of the hunger applied on a completed cast. */
    public static final int HUNGER_AMPLIFIER = 2;

    /** The five boosts a cast may grant. */
    public enum Buff {
        SPEED(3), STRENGTH(1), JUMP(1), RESISTANCE(1), REGENERATION(1);

        private final int maxAmplifier;

        Buff(int maxAmplifier) {
            this.maxAmplifier = maxAmplifier;
        }

        /** The highest amplifier this buff may be granted at. */
        public int maxAmplifier() {
            return maxAmplifier;
        }
    }

    private BodyIntensifyRules() {
    }

    static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Charge time in ticks, capped at {@link #MAX_CHARGE_TICKS}. */
    public static int chargeTicks(int ticks) {
        // Negative counts read as 0 and anything past 40 as 40, so longer holds stop raising
        // duration, hunger and probability.
        return Math.clamp(ticks, 0, MAX_CHARGE_TICKS);
    }

    /** Instantaneous overload added when the skill is triggered. */
    public static float overloadCost(float exp) {
        return lerp(200f, 120f, exp);
    }

    /** CP drained each tick while charging. */
    public static float cpPerTick(float exp) {
        return lerp(20f, 15f, exp);
    }

    /** Cooldown in ticks after a cast (45-30 s). */
    public static int cooldownTicks(float exp) {
        // 900 ticks at mastery 0, 750 at 0.5, 600 at 1.
        return (int) lerp(900f, 600f, exp);
    }

    /**
     * Buff probability for the given charge - linear from 0 at {@link #MIN_TICKS} to 1 at
     * {@link #STRONG_TICKS}, rising above 1 up to the charge cap.
     */
    public static float probability(int chargeTicks) {
        // Examples: 10 ticks gives 0, 28 gives 1, the 40-tick cap gives 30/18, about 1.67. Below
        // 10 ticks the result is negative.
        return (chargeTicks(chargeTicks) - MIN_TICKS) / (float) (STRONG_TICKS - MIN_TICKS);
    }

    /**
     * The amplifier granted for one buff: the whole part of the probability, capped at the
     * buff's maximum.
     */
    public static int amplifier(int chargeTicks, Buff buff) {
        // Below 28 ticks of charge the amplifier is 0; from 28 up it is 1.
        return Math.min((int) Math.floor(probability(chargeTicks)), buff.maxAmplifier());
    }

    /**
     * Granted duration: the charge ticks times a mastery factor of 1.5-2.5, times the random
     * multiplier passed in by the caller.
     */
    public static int buffTicks(int chargeTicks, float exp, float randomMultiplier) {
        // Truncated toward zero. At charge 40 and mastery 0, a multiplier of 1-2 gives 60-120
        // ticks; at mastery 1, 100-200.
        return (int) (randomMultiplier * chargeTicks(chargeTicks) * lerp(1.5f, 2.5f, exp));
    }

    /** Hunger duration: 1.25 ticks per tick of charge. */
    public static int hungerTicks(int chargeTicks) {
        // 40 ticks of charge gives 50 ticks of hunger; 10 gives 12.
        return (int) (1.25f * chargeTicks(chargeTicks));
    }

    /**
     * Rolls the buff set for one cast: each round rolls against the remaining probability,
     * which drops by 1 per round; a success draws a random buff that is not drawn again.
     */
    public static List<Buff> chooseBuffs(int chargeTicks, RandomSource random) {
        List<Buff> remaining = new ArrayList<>(List.of(Buff.values()));
        List<Buff> chosen = new ArrayList<>();
        float p = probability(chargeTicks);
        // With p at 1.67 the first round always succeeds and the second succeeds two times in
        // three, so at most two buffs at the cap. A p at or below 0 grants none.
        while (p > 0 && !remaining.isEmpty()) {
            if (random.nextFloat() < p) {
                // Removing the drawn buff keeps one cast from granting the same effect twice.
                chosen.add(remaining.remove(random.nextInt(remaining.size())));
            }
            p -= 1f;
        }
        return chosen;
    }

    /** Minimum charge (0.5 s) needed to perform the cast. */
    public static final int MIN_TICKS = 10;
    /** Charge at which the buff probability reaches 1. */
    public static final int STRONG_TICKS = 28;
    /** Charging caps at 2 s; CP is no longer drained past it. */
    public static final int MAX_CHARGE_TICKS = 40;
    /** Holding past five seconds ends the charge without a cast. */
    public static final int TIMEOUT_TICKS = 100;
    /** Mastery gain on a completed cast. */
    public static final float EXP_GAIN = 0.01f;
}
