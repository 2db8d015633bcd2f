package com.bribevan.ability.teleporter;

/**
 * Pure numeric tuning for point teleport. No Minecraft types: this is the numeric shape you can change
 * and re-test in isolation. The destination placement lives in
 * {@link com.bribevan.ability.common.SafeTeleport}; this class decides <em>how far</em> and <em>what it
 * costs</em>.
 *
 * <p>Reach grows with how long the key is held ({@link #rangeNow} climbs 2 blocks per tick), capped by
 * the capability curve and by what the remaining CP can pay for.
 */
public final class MarkTeleportRules {

	private MarkTeleportRules() {
	}

	/** Minimum teleport distance; shorter moves are refused and wheel requests are clamped up to it. */
	public static final double MIN_DISTANCE = 3.0;

	/** Reach grows this many blocks per tick of holding. */
	public static final double RANGE_PER_TICK = 2.0;
	/** Skill exp gained per block travelled. */
	public static final float EXP_PER_BLOCK = 0.00018F;
	/** Teleport sound volume. */
	public static final float SOUND_VOLUME = 0.4F;

	/** How far off the wall to stand when the aim point is a side face (blocks). */
	public static final double WALL_OFFSET = 0.6;
	/** Height above the block y for a side-face standing spot. */
	public static final double SIDE_FEET_HEIGHT = 1.7;
	/** Pull-down applied to the feet when the head block of a side-face spot is solid. */
	public static final double SIDE_HEAD_DROP = 1.25;
	/** Gap kept between the head and a ceiling. */
	public static final double CEILING_GAP = 0.05;

	/** Scroll step for the range wheel (blocks per notch). */
	public static final double WHEEL_STEP = 1.0;

	// ---- curves ----

	public static float lerp(float min, float max, float exp) {
		// The result is not clamped, so exp is expected to be in 0..1. At exp = 0.5, maxRange is
		// 42.5 and cpPerBlock is 8.
		return min + (max - min) * exp;
	}

	public static double maxRange(float exp) {
		return lerp(25f, 60f, exp);
	}

	public static float cpPerBlock(float exp) {
		return lerp(12f, 4f, exp);
	}

	public static float overload(float exp) {
		return lerp(40f, 20f, exp);
	}

	public static int cooldown(float exp) {
		// Truncation rounds toward zero. exp = 0.5 gives 15 ticks; any exp above about 0.967 gives
		// 0.
		return (int) lerp(30f, 0f, exp);
	}

	// ---- time-grown range ----

	/**
	 * The range the player is buying <em>right now</em>: time-grown, capped by capability, and never so
	 * far that the remaining CP can't pay for it.
	 */
	public static double rangeNow(float exp, int heldTicks, double cpBudget) {
		// The +1 means the first tick already buys 2 blocks, and negative hold counts as 0. At exp
		// = 0, 4 ticks held and 60 CP: time gives 10 and capability gives 25, but CP gives 60 / 12
		// = 5, so the result is 5.
		double byTime = (Math.max(0, heldTicks) + 1) * RANGE_PER_TICK;
		return Math.max(0.0, Math.min(Math.min(byTime, maxRange(exp)), cpBudget / cpPerBlock(exp)));
	}

	// ---- range wheel ----

	/**
	 * Clamps a scrolled range into [{@link #MIN_DISTANCE}, {@link #maxRange}]; a non-finite request yields
	 * {@code NaN}, meaning no request.
	 */
	public static double clampRequested(double requested, float exp) {
		if (!Double.isFinite(requested)) {
			// The NaN marks "no request"; effectiveRange tests for it.
			return Double.NaN;
		}
		return Math.max(MIN_DISTANCE, Math.min(maxRange(exp), requested));
	}

	/** The range actually used: the requested range capped by {@code rangeNow}, or {@code rangeNow} if none. */
	public static double effectiveRange(double rangeNow, double requested) {
		if (Double.isNaN(requested)) {
			// No wheel input yet.
			return rangeNow;
		}
		// This can fall below MIN_DISTANCE when rangeNow does; farEnough then refuses the move.
		return Math.min(rangeNow, Math.max(MIN_DISTANCE, requested));
	}

	public static double wheel(double effective, double notches, double rangeNow) {
		// The inner max keeps the upper bound at least MIN_DISTANCE, so the clamp range is never
		// empty.
		return Math.max(MIN_DISTANCE, Math.min(Math.max(MIN_DISTANCE, rangeNow), effective + notches * WHEEL_STEP));
	}

	/** Ticks of hold before time stops being the constraint. */
	public static int ticksToMaxRange(float exp) {
		// At exp = 0: 25 / 2 = 12.5, ceil gives 13, minus 1 gives 12. At tick 12 the time reach is
		// (12 + 1) * 2 = 26, which is at least 25.
		return Math.max(0, (int) Math.ceil(maxRange(exp) / RANGE_PER_TICK) - 1);
	}

	// ---- cost / reward ----

	/** Cost is per distance travelled, capped by the CP budget. */
	public static float cpCost(float exp, double distanceTravelled, double cpBudget) {
		// A negative distance costs 0; the cost never exceeds the budget.
		return (float) Math.max(0.0, Math.min(distanceTravelled * cpPerBlock(exp), cpBudget));
	}

	/** Skill exp for the distance travelled. */
	public static float expGain(double distanceTravelled) {
		return (float) (EXP_PER_BLOCK * distanceTravelled);
	}

	/** Refuse zero / near-miss moves. */
	public static boolean farEnough(double distanceTravelled) {
		return distanceTravelled >= MIN_DISTANCE;
	}

	// ---- non-standard destination: the side face ----

	/**
	 * Standing spot when the crosshair hit a <em>side</em> face: just off that face, at
	 * {@code blockY + SIDE_FEET_HEIGHT}.
	 *
	 * @param normalX unit outward x-normal of the side face, or 0 for a z-normal hit
	 * @param blockY  the player's feet block y
	 */
	public static double[] sideDestination(double hitX, double hitZ, int normalX, int normalZ, int blockY) {
		// One of normalX and normalZ is expected to be 0 and the other ±1.
		return new double[]{hitX + normalX * WALL_OFFSET, blockY + SIDE_FEET_HEIGHT, hitZ + normalZ * WALL_OFFSET};
	}

	/** Integer block the player's head would occupy standing at feet {@code dest}. */
	public static int[] sideHeadPos(double[] dest) {
		// The head block is one block above the feet block.
		return new int[]{(int) Math.floor(dest[0]), (int) Math.floor(dest[1] + 1.0), (int) Math.floor(dest[2])};
	}

	/** Lowers the side-face feet by {@link #SIDE_HEAD_DROP} when the head block is blocked. */
	public static double sideHeadAdjust(double feetY, boolean headBlocked) {
		return headBlocked ? feetY - SIDE_HEAD_DROP : feetY;
	}

	// ---- non-standard destination: under the ceiling ----

	/** Feet y that keeps a body of {@code height} just under a ceiling hit at {@code hitY}. */
	public static double ceilingFeetY(double hitY, double height) {
		// With hitY = 10 and height = 1.8, the feet y is 10 - 1.8 - 0.05 = 8.15.
		return hitY - height - CEILING_GAP;
	}
}
