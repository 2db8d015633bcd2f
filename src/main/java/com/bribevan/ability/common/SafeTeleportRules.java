package com.bribevan.ability.common;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.DoubleFunction;

/**
 * Pure math behind safe teleportation: search a ride for the nearest safe
 * spot, and decide how far an arrival may be pulled toward the ground.
 * No Minecraft types — the caller supplies the safety predicate and the
 * collision facts.
 */
public final class SafeTeleportRules {

	/** Back-off granularity along the ride. */
	public static final double BACK_OFF_STEP = 0.25;

	/** How far below an arrival the ground may be to snap onto it. */
	public static final double GROUND_SNAP = 3.0;

	/** How long an airborne arrival is protected from fall damage, in ticks. */
	public static final int FALL_GUARD_TICKS = 40;

	private static final double EPS = 1e-6;

	private SafeTeleportRules() {}

	/**
	 * The back-off ride: spots are offered farthest-first from {@code distance}
	 * down toward {@code minDistance}, in {@code step} shrinks; {@code tryAt}
	 * grades each spot and returns the landing spot — empty means unsafe. If
	 * the whole ride fails, {@code minDistance} itself (at least {@code 0}) is
	 * graded one last time. A {@code distance} below the minimum finds nothing.
	 */
	public static <T> Optional<T> backOff(double distance, double minDistance, double step,
			DoubleFunction<Optional<T>> tryAt) {
		if (step <= 0) {
			throw new IllegalArgumentException("step must be positive");
		}
		// EPS lets a distance equal to the minimum pass despite rounding.
		if (distance < minDistance - EPS) {
			return Optional.empty();
		}
		// Example: distance 2, min 1, step 0.25 tries 2, 1.75, 1.5 and 1.25. The loop then stops,
		// and 1 gets the final try below.
		for (double d = distance; d > minDistance + EPS; d -= step) {
			Optional<T> found = tryAt.apply(d);
			if (found.isPresent()) {
				return found;
			}
		}
		// A negative minimum becomes 0, the ride's start point.
		return tryAt.apply(Math.max(minDistance, 0));
	}

	/**
	 * The downward adjustment an arrival should take, given the
	 * collision-clipped drop allowed underfoot: that drop when ground lies
	 * within {@link #GROUND_SNAP}, or empty when nothing solid lies that close.
	 */
	public static OptionalDouble groundDrop(double allowedDrop) {
		// A drop of almost the whole GROUND_SNAP means nothing stopped the box. Example: -3 gives
		// empty, while -1.5 gives a 1.5-block descent.
		if (allowedDrop <= -(GROUND_SNAP - EPS)) {
			return OptionalDouble.empty();
		}
		// min(0, …) keeps the adjustment from ever lifting the arrival.
		return OptionalDouble.of(Math.min(0, allowedDrop));
	}
}
