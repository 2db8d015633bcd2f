package com.bribevan.ability.teleporter;

/**
 * Pure numeric tuning for spatial penetrate. No Minecraft types: this is the numeric shape you can change
 * and re-test in isolation.
 *
 * <p>The destination search walks the aim ray in {@link #STEP} slots: before a wall, through it, and a few
 * free slots past its exit.
 */
public final class PenetrateRules {

	private PenetrateRules() {
	}

	/** The slot step along the ray, blocks. */
	public static final double STEP = 0.8;

	/** Below half a block the move is not worth making. */
	public static final double MIN_DISTANCE = 0.5;

	/** How many free slots past the exit of a wall the walk continues before stopping. */
	public static final int EXTRA_STEPS = 5;

	/** Skill exp gained per block travelled. */
	public static final float EXP_PER_BLOCK = 0.00014F;

	/** Scroll step for the range wheel (blocks per notch) — same one-block granularity as point teleport. */
	public static final double WHEEL_STEP = 1.0;

	/** Teleport sound volume. */
	public static final float SOUND_VOLUME = 0.4F;
	/** Tolerance for having reached the requested distance. */
	private static final double EPS = 1e-9;

	/** Where the walk is relative to the first wall on the ray. */
	public enum Stage {
		BEFORE,
		INSIDE,
		AFTER
	}

	/** Whether the body fits at the given block position. */
	@FunctionalInterface
	public interface FreeCheck {
		boolean isFree(int x, int y, int z);
	}

	public static float lerp(float min, float max, float exp) {
		return min + (max - min) * exp;
	}

	// ---- curves ----

	public static float maxDistance(float exp) {
		return lerp(10f, 35f, exp);
	}

	public static float cpPerBlock(float exp) {
		return lerp(14f, 9f, exp);
	}

	public static float overload(float exp) {
		return lerp(80f, 50f, exp);
	}

	public static int cooldownTicks(float exp) {
		return (int) lerp(50f, 30f, exp);
	}

	// ---- range wheel ----

	/** Clamps a requested distance into [MIN_DISTANCE, maxDistance]; non-finite requests get the maximum. */
	public static double clampRequested(double requested, float exp) {
		double max = maxDistance(exp);
		if (!Double.isFinite(requested)) {
			// A non-finite request falls back to the full reach rather than to "no request".
			return max;
		}
		return Math.max(MIN_DISTANCE, Math.min(max, requested));
	}

	/** One scroll notch, clamped like a request. */
	public static double wheel(double current, double notches, float exp) {
		return clampRequested(current + notches * WHEEL_STEP, exp);
	}

	/** Caps the distance by what the current CP can pay for; a non-positive rate means no cap. */
	public static double cpLimited(double distance, float cp, float realCpPerBlock) {
		if (cp <= 0f || realCpPerBlock <= 0f) {
			// When the rate is positive and CP is zero or negative, the result is 0. When the rate
			// is non-positive, the distance passes uncapped whatever the CP.
			return realCpPerBlock <= 0f ? distance : 0.0;
		}
		return Math.min(distance, (double) cp / realCpPerBlock);
	}

	// ---- destination search ----

	public record Dest(double x, double y, double z, Stage stage, double distance, double exitDistance) {
		/** Usable unless the walk ended inside a wall or moved less than {@link #MIN_DISTANCE}. */
		public boolean available() {
			// 0.499999 rather than MIN_DISTANCE absorbs floating-point error in the reached
			// distance.
			return stage != Stage.INSIDE && distance >= 0.499999;
		}
	}

	/**
	 * Walk the aim ray from the feet at {@link #STEP} up to {@code distance}, continuing at most
	 * {@link #EXTRA_STEPS} free slots past a wall's exit. If the ray is blocked again after the exit, the
	 * last free slot is kept. Every slot is recomputed from the origin.
	 */
	public static Dest findDestination(double fx, double fy, double fz, double dx, double dy, double dz,
			double distance, FreeCheck free) {
		Stage stage = Stage.BEFORE;
		double px = fx;
		double py = fy;
		double pz = fz;
		double reached = 0.0;
		double exit = 0.0;
		int extra = 0;
		// Written as !(distance > 0) so that NaN is refused too.
		if (!(distance > 0.0)) {
			return new Dest(px, py, pz, stage, 0.0, 0.0);
		}
		for (int n = 1; ; n++) {
			// Each slot is n * STEP from the origin, so errors do not accumulate, and the last
			// slot is clamped to distance. For distance 2.0 the slots are 0.8, 1.6 and 2.0.
			double d = Math.min(n * STEP, distance);
			double x = fx + dx * d;
			double y = fy + dy * d;
			double z = fz + dz * d;
			boolean isFree = free.isFree((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
			if (stage == Stage.AFTER && !isFree) {
				// Stopping before the position update keeps the last free slot past the wall.
				break;
			}
			switch (stage) {
				case BEFORE -> {
					if (!isFree) {
						stage = Stage.INSIDE;
					}
				}
				case INSIDE -> {
					if (isFree) {
						stage = Stage.AFTER;
						// exitDistance is the first free slot after the wall.
						exit = d;
					}
				}
				case AFTER -> extra++;
			}
			px = x;
			py = y;
			pz = z;
			reached = d;
			// EPS lets a final slot that lands a rounding error short of the distance still end
			// the walk.
			if (d >= distance - EPS || (stage == Stage.AFTER && extra >= EXTRA_STEPS)) {
				break;
			}
		}
		return new Dest(px, py, pz, stage, reached, exit);
	}
}
