package com.bribevan.ability.teleporter;

/**
 * Threatening-teleport math. exp is the raw skill exp; costs and cooldown shrink with practice.
 */
public final class ThreateningRules {
	/** Ray hitbox inflation radius. */
	public static final double HITBOX_INFLATE = 0.3;

	/** Damage multiplier when the thrown item is a needle. */
	public static final float NEEDLE_MULTIPLIER = 1.5F;

	/** Exp per landed hit. */
	public static final float EXP_HIT = 0.003F;

	/** Sound volume. */
	public static final float SOUND_VOLUME = 0.4F;

	/** How far the item drops from the struck target, blocks, toward the shooter. */
	public static final double DROP_OFFSET = 0.2;

	private ThreateningRules() {}

	/**
	 * t is not clamped, so exp outside 0..1 extrapolates past both ends.
	 */
	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** CP cost at the given exp (35 → 100). */
	public static float cp(float exp) {
		return lerp(35F, 100F, exp);
	}

	/** Overload per cast (18 → 10). */
	public static float overload(float exp) {
		return lerp(18F, 10F, exp);
	}

	/** Crosshair ray reach in blocks (8 → 15). */
	public static float range(float exp) {
		return lerp(8F, 15F, exp);
	}

	/** Player cooldown in ticks (30 → 15). */
	public static int cooldownTicks(float exp) {
		// The cast truncates. At exp 0.5, lerp gives 22.5, which becomes 22 ticks.
		return (int) lerp(30F, 15F, exp);
	}

	/** Unbuffed per-hit damage (3 → 6), multiplied for needles. */
	public static float baseDamage(float exp, boolean needle) {
		float damage = lerp(3F, 6F, exp);
		// At exp 1 a needle deals 6 * 1.5 = 9.
		return needle ? damage * NEEDLE_MULTIPLIER : damage;
	}
}
