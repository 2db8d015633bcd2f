package com.bribevan.ability.teleporter;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.minecraft.util.RandomSource;

/**
 * Space criticals — the chance an attack lands a critical, and the damage multiplier each tier
 * carries.
 *
 * <ul>
 *   <li>Chance — tier 0: 10%→20% from dim-folding exp plus 18%→25% from space-fluctuation exp;
 *       tier 1: 10%→15% from space-fluctuation exp; tier 2: 1%→3% from space-fluctuation exp. An
 *       unlearned skill (negative exp) adds nothing. The tiers resolve low-tier-first, so a
 *       stronger crit is only reached by first failing the weaker rolls.
 *   <li>Rates — x1.3 / x1.6 / x2.6.
 * </ul>
 */
public final class SpaceCriticals {
	/** Sentinel exp value meaning "skill not learned" — that skill adds no chance. */
	public static final float NOT_LEARNED = -1.0F;

	/** "No critical" tier, returned when nothing landed. */
	public static final int NONE = -1;

	/**
	 * Must match the length of RATES and the cases in probability(); roll() and the probability
	 * sums loop over tiers 0 to TIERS-1.
	 */
	public static final int TIERS = 3;

	/** Damage multiplier per tier. */
	private static final float[] RATES = {1.3F, 1.6F, 2.6F};

	/** Space-fluctuation exp gained per confirmed critical. */
	public static final float SPACE_FLUCT_EXP_GAIN = 0.001F;

	private SpaceCriticals() {}

	/** Lerps {@code a→b} by {@code exp}, or 0 when the skill is not learned ({@code exp < 0}). */
	static float tryLerp(float a, float b, float exp) {
		// A negative exp means the skill is not learned and adds nothing. exp is not clamped, so
		// values above 1 go past b. Example: tryLerp(0.1, 0.2, 0.5) = 0.15.
		if (exp < 0.0F) return 0.0F;
		return a + (b - a) * exp;
	}

	/**
	 * Independent chance that {@code tier} lands, before the low-tier-first gating. Either exp
	 * negative means that skill is not learned.
	 *
	 * @param tier 0 weakest … 2 strongest, matching {@link #RATES}
	 * @param dimFoldingExp dim-folding theorem exp, or {@link #NOT_LEARNED}
	 * @param spaceFluctExp space-fluct exp, or {@link #NOT_LEARNED}
	 * @throws IllegalArgumentException when {@code tier} is out of range
	 */
	public static float probability(int tier, float dimFoldingExp, float spaceFluctExp) {
		return switch (tier) {
			// Tier 0 is the only tier that uses both skills. At exp 1 in both it is 0.2 + 0.25 =
			// 0.45. With dim folding unlearned and space fluct at 0 it is 0.18.
			case 0 -> tryLerp(0.1F, 0.2F, dimFoldingExp) + tryLerp(0.18F, 0.25F, spaceFluctExp);
			case 1 -> tryLerp(0.1F, 0.15F, spaceFluctExp);
			case 2 -> tryLerp(0.01F, 0.03F, spaceFluctExp);
			default -> throw new IllegalArgumentException("Critical tier out of range: " + tier);
		};
	}

	/**
	 * Resolves the crit roll. With both skills unlearned ({@code < 0}) no tier can land.
	 *
	 * @param uniform source of draws in {@code [0, 1)}, only consumed while some exp is learned
	 * @return the landed tier, or {@link #NONE}
	 */
	public static int roll(DoubleSupplier uniform, float dimFoldingExp, float spaceFluctExp) {
		// Returns before any draw, so an unlearned player never consumes randomness.
		if (dimFoldingExp < 0.0F && spaceFluctExp < 0.0F) return NONE;
		for (int tier = 0; tier < TIERS; tier++) {
			// Each tier takes a fresh draw and is tried only after every weaker tier has missed.
			if (uniform.getAsDouble() < probability(tier, dimFoldingExp, spaceFluctExp))
				return tier;
		}
		return NONE;
	}

	/** Overload drawing from {@code random}. */
	public static int roll(RandomSource random, float dimFoldingExp, float spaceFluctExp) {
		return roll(random::nextDouble, dimFoldingExp, spaceFluctExp);
	}

	/** Damage multiplier for {@code tier} ({@link #NONE} → 1). */
	public static float rate(int tier) {
		// Only NONE maps to 1. Any other tier outside 0..2 indexes past RATES and throws.
		return tier == NONE ? 1.0F : RATES[tier];
	}

	/** One-decimal rate text for messages, locale-stable ("1.6"). */
	public static String formatRate(int tier) {
		return String.format(java.util.Locale.ROOT, "%.1f", rate(tier));
	}

	/** Dim-folding exp gained per confirmed critical, scaling with the tier landed. */
	public static float dimFoldingExpGain(int tier) {
		// Tier 0 gives 0.005, tier 1 gives 0.010 and tier 2 gives 0.015.
		return (tier + 1) * 0.005F;
	}

	/**
	 * Probability that {@code tier} is the first to land under the low-tier-first gating.
	 */
	public static float effectiveProbability(int tier, float dimFoldingExp, float spaceFluctExp) {
		// Example for tier 1, with tier 0 at 0.45 and tier 1 at 0.15: (1 - 0.45) * 0.15 = 0.0825.
		float miss = 1.0F;
		for (int t = 0; t < tier; t++) {
			miss *= 1.0F - probability(t, dimFoldingExp, spaceFluctExp);
		}
		return miss * probability(tier, dimFoldingExp, spaceFluctExp);
	}

	/** Chance that any critical lands at all. */
	public static float totalProbability(float dimFoldingExp, float spaceFluctExp) {
		float sum = 0.0F;
		for (int tier = 0; tier < TIERS; tier++) {
			sum += effectiveProbability(tier, dimFoldingExp, spaceFluctExp);
		}
		return sum;
	}

	/** Expected per-hit damage multiplier. */
	public static float expectedMultiplier(float dimFoldingExp, float spaceFluctExp) {
		// A hit with no critical weighs in at a multiplier of 1, so it carries the remaining
		// probability.
		float expected = 1.0F - totalProbability(dimFoldingExp, spaceFluctExp);
		for (int tier = 0; tier < TIERS; tier++) {
			expected += effectiveProbability(tier, dimFoldingExp, spaceFluctExp) * RATES[tier];
		}
		return expected;
	}
}
