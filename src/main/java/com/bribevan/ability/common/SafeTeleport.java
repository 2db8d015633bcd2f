package com.bribevan.ability.common;

import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModAttachments;

import java.util.Optional;
import java.util.OptionalDouble;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * World-touching half of safe teleportation. {@link SafeTeleportRules} holds
 * the pure math; this class gathers facts from a level (collision, hazards,
 * chunk loads), feeds them to the rules, and performs the arrival.
 */
public final class SafeTeleport {

	/** Less than this of unsupported air underfoot counts as grounded. */
	private static final double GROUNDED_EPS = 0.0625;

	private SafeTeleport() {}

	/** The entity's collision box if its feet stood at {@code feet}. */
	public static AABB boxAt(Entity entity, Vec3 feet) {
		return entity.getDimensions(entity.getPose()).makeBoundingBox(feet);
	}

	/**
	 * Whether an entity could stand at {@code feet}: not below the build
	 * height, inside the world border, in loaded chunks, free of collision,
	 * and with no {@linkplain #isHazard hazard} inside the box or up to half a
	 * block below it.
	 */
	public static boolean isSafeSpot(Level level, Entity entity, Vec3 feet) {
		AABB box = boxAt(entity, feet);
		// Chunks are confirmed loaded before the collision test and the block reads below.
		if (feet.y < level.getMinBuildHeight() || !level.getWorldBorder().isWithinBounds(box)
				|| !chunksLoaded(level, box)
				|| !level.noCollision(entity, box)) {
			return false;
		}

		// The scan reaches half a block below the feet so hazards just under the landing count.
		// The maxima are pulled in by 1e-7 so a box ending exactly on a boundary skips the next
		// block. Example: maxY 65.0 covers blocks up to 64.
		BlockPos min = BlockPos.containing(box.minX, box.minY - 0.5, box.minZ);
		BlockPos max = BlockPos.containing(box.maxX - 1e-7, box.maxY - 1e-7, box.maxZ - 1e-7);
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			if (isHazard(level.getBlockState(pos))) {
				return false;
			}
		}
		return true;
	}

	/** States that hurt or trap whoever lands in them. */
	public static boolean isHazard(BlockState state) {
		return state.getFluidState().is(FluidTags.LAVA)
				|| state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES)
				|| state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
				|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
				|| state.is(Blocks.POWDER_SNOW);
	}

	/** Whether every chunk the box touches is loaded (safe to read blocks). */
	private static boolean chunksLoaded(Level level, AABB box) {
		// Coordinates are floored before conversion. Example: minX -0.3 lies in chunk -1 and maxX
		// 16.2 in chunk 1, so chunks -1, 0 and 1 are all checked.
		int minX = SectionPos.blockToSectionCoord(Math.floor(box.minX));
		int maxX = SectionPos.blockToSectionCoord(Math.floor(box.maxX));
		int minZ = SectionPos.blockToSectionCoord(Math.floor(box.minZ));
		int maxZ = SectionPos.blockToSectionCoord(Math.floor(box.maxZ));
		for (int cx = minX; cx <= maxX; cx++) {
			for (int cz = minZ; cz <= maxZ; cz++) {
				if (!level.hasChunk(cx, cz)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The downward movement the block collisions allow if the box tried to
	 * drop by {@code maxDrop} — a value between {@code -maxDrop} and {@code 0}.
	 */
	private static double allowedDrop(Level level, Entity entity, AABB box, double maxDrop) {
		// This is the Y movement allowed before hitting a collider. A result of exactly -maxDrop
		// means nothing was in the way.
		return Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0, -maxDrop, 0)), -maxDrop);
	}

	/**
	 * Drops the spot straight down onto ground within
	 * {@link SafeTeleportRules#GROUND_SNAP}; a spot with nothing to land on
	 * comes back unchanged.
	 */
	public static Vec3 snapToGround(Level level, Entity entity, Vec3 feet) {
		OptionalDouble drop = SafeTeleportRules.groundDrop(allowedDrop(level, entity, boxAt(entity, feet),
				SafeTeleportRules.GROUND_SNAP));
		return drop.isPresent() ? feet.add(0, drop.getAsDouble(), 0) : feet;
	}

	/** Whether a box standing at {@code feet} has solid ground underfoot. */
	public static boolean isGrounded(Level level, Entity entity, Vec3 feet) {
		// The player counts as grounded when the box cannot drop the full 1/16 block. Example: 0
		// means standing, -0.0625 means free air. The 1e-7 keeps a full free drop from passing
		// through rounding.
		return allowedDrop(level, entity, boxAt(entity, feet), GROUNDED_EPS) > -GROUNDED_EPS + 1e-7;
	}

	/**
	 * Grades a single target spot: safe by {@link #isSafeSpot}, then snapped
	 * down onto any ground within reach; the snapped spot must be safe too.
	 */
	public static Optional<Vec3> validate(Level level, Entity entity, Vec3 feet) {
		if (!isSafeSpot(level, entity, feet)) {
			return Optional.empty();
		}
		Vec3 grounded = snapToGround(level, entity, feet);
		// When no ground is in reach, snapToGround returns the same instance, which skips the
		// recheck. Any snap, even one of 0, makes a new vector and is rechecked.
		if (grounded != feet && !isSafeSpot(level, entity, grounded)) {
			return Optional.empty();
		}
		return Optional.of(grounded);
	}

	/**
	 * Searches from {@code to} back toward {@code from} for the farthest safe
	 * spot at least {@code minDistance} away, in {@code 0.25}-block steps. A
	 * zero-length ride only validates {@code to}, and only when
	 * {@code minDistance} allows it.
	 */
	public static Optional<Vec3> findSafe(Level level, Entity entity,
			Vec3 from, Vec3 to, double minDistance) {
		Vec3 delta = to.subtract(from);
		double distance = delta.length();
		// Below 1e-6 there is no usable direction to divide by. Only the destination is graded,
		// and only when no minimum distance is required.
		if (distance < 1e-6) {
			return minDistance <= 0 ? validate(level, entity, to) : Optional.empty();
		}
		Vec3 dir = delta.scale(1 / distance);
		// Each candidate is from + dir·d, with d shrinking from the full distance.
		return SafeTeleportRules.backOff(distance, minDistance, 0.25,
				d -> validate(level, entity, from.add(dir.scale(d))));
	}

	/** Teleports a player within its level: dismounts, moves, then settles the arrival. */
	public static void teleport(ServerPlayer player, Vec3 feet) {
		// Dismounting first makes the player arrive alone. Vehicles and passengers stay where they
		// were.
		player.stopRiding();
		player.ejectPassengers();
		player.connection.teleport(feet.x, feet.y, feet.z, player.getYRot(), player.getXRot());
		afterArrival(player, player.serverLevel(), feet);
	}

	/**
	 * Teleports a player into {@code level}. Same-level arrivals use the plain
	 * teleport; otherwise the player changes dimension, and a {@code null}
	 * result reports failure.
	 */
	public static boolean teleport(ServerPlayer player, ServerLevel level, Vec3 feet) {
		if (level == player.serverLevel()) {
			teleport(player, feet);
			return true;
		}
		player.stopRiding();
		player.ejectPassengers();
		// The arrival velocity is zero, and no post-transition action runs.
		DimensionTransition transition = new DimensionTransition(level, feet,
				Vec3.ZERO, player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING);
		// A null result means the move did not happen, so afterArrival is skipped.
		if (player.changeDimension(transition) == null) {
			return false;
		}
		afterArrival(player, level, feet);
		return true;
	}

	/**
	 * Teleports any entity into {@code level}. Players go through
	 * {@link #teleport(ServerPlayer, ServerLevel, Vec3)}; other entities are
	 * dismounted and moved or changed to the other dimension. Returns the
	 * entity after the move, or {@code null} if it failed.
	 */
	@Nullable
	public static Entity teleportEntity(Entity entity, ServerLevel level, Vec3 feet) {
		if (entity instanceof ServerPlayer player) {
			return teleport(player, level, feet) ? player : null;
		}
		entity.stopRiding();
		entity.ejectPassengers();
		Entity moved;
		if (level == entity.level()) {
			entity.teleportTo(feet.x, feet.y, feet.z);
			moved = entity;
		} else {
			// changeDimension can return a different instance. That is why moved, not entity, is
			// returned.
			moved = entity.changeDimension(new DimensionTransition(level, feet, Vec3.ZERO, entity.getYRot(),
					entity.getXRot(), DimensionTransition.DO_NOTHING));
		}
		if (moved != null) {
			moved.resetFallDistance();
		}
		return moved;
	}

	/**
	 * Settles an arrival: clears fall distance and downward motion, ends
	 * magnetic flight, and guards the fall when the player arrives in the air.
	 */
	private static void afterArrival(ServerPlayer player, ServerLevel level, Vec3 feet) {
		player.resetFallDistance();
		Vec3 motion = player.getDeltaMovement();
		// Only downward motion is cleared. Horizontal and upward motion carry through.
		if (motion.y < 0) {
			player.setDeltaMovement(motion.x, 0, motion.z);
		}
		MagMovementSkill.resetFlying(player);
		// Only arrivals without ground under the target feet get a fall guard.
		if (!isGrounded(level, player, feet)) {
			guardFall(player, SafeTeleportRules.FALL_GUARD_TICKS);
		}
	}

	/** Protects the player from fall damage for the next {@code ticks} game ticks. */
	public static void guardFall(ServerPlayer player, int ticks) {
		long now = player.serverLevel().getGameTime();
		// This replaces any existing window, so a new teleport restarts the guard rather than
		// extending it.
		player.setData(ModAttachments.TP_FALL_GUARD, new TeleportFallGuard.Window(now, now + ticks));
	}

	/** Whether the player's fall-guard window is still open. */
	public static boolean isFallGuarded(ServerPlayer player) {
		TeleportFallGuard.Window window = player.getExistingDataOrNull(ModAttachments.TP_FALL_GUARD);
		// until is inclusive. Example: a guard set at tick 100 for 40 ticks covers ticks 100
		// through 140.
		return window != null && player.serverLevel().getGameTime() <= window.until();
	}
}
