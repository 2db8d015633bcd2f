package com.bribevan.ability.teleporter;

/**
 * Pure numbers of shift teleport: how far the held block flies, what a shot costs and what it
 * deals and earns. No Minecraft types.
 */
public final class ShiftTeleportRules {

	/** Exp for a block that was placed. */
	public static final float EXP_PLACED = 0.002F;
	/** Exp for each living target the block hurt on its way. */
	public static final float EXP_PER_HURT = 0.002F;

	private ShiftTeleportRules() {}

	public static float lerp(float min, float max, float exp) {
		return min + (max - min) * exp;
	}

	/** Reach of the block from the eye, 25 to 35 blocks. */
	public static double range(float exp) {
		return lerp(25F, 35F, exp);
	}

	public static float cp(float exp) {
		return lerp(260F, 160F, exp);
	}

	public static float overload(float exp) {
		return lerp(40F, 30F, exp);
	}

	/** Cooldown in ticks, truncated. */
	public static int cooldown(float exp) {
		return (int) lerp(100F, 60F, exp);
	}

	/** Damage to each living entity on the line. */
	public static float damage(float exp) {
		return lerp(15F, 35F, exp);
	}

	/** A shot that neither placed nor hurt anything earns nothing. */
	public static float expGain(boolean placed, int hurt) {
		return (placed ? EXP_PLACED : 0F) + EXP_PER_HURT * hurt;
	}
}
