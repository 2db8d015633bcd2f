/*
 * Blinks the player along the view direction, passing through walls, over a distance the client
 * adjusts by message. The context fixes the skill exp when it is created, starts the request at
 * the maximum distance, and clamps each distance message. On key release it caps the request by
 * the CP the player has. It walks the aim ray with PenetrateRules.findDestination using isFree,
 * refines the end point with SafeTeleport.findSafe, charges CP for the distance actually moved,
 * sends both endpoints as an effect and then teleports.
 */
package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spatial penetrate: blink along the look vector through walls; the destination never lands inside a
 * block, and distance and CP limits come from {@link PenetrateRules}.
 */
public class PenetrateTeleportSkill extends Skill {

	/**
	 * Channel and key for client distance requests, then the effect channel and its endpoint keys.
	 */
	public static final String CHANNEL_DISTANCE = "distance";
	public static final String DISTANCE_KEY = "d";
	public static final String CHANNEL_TELEPORT = "teleport";
	public static final String FROM_KEY = "from";
	public static final String TO_KEY = "to";

	public PenetrateTeleportSkill(Skill.Properties props) {
		super(props);
	}

	@Override
	public SkillContext createContext(ServerPlayer player) {
		return new PenetrateContext(player, this);
	}

	/** The wall walk from the entity's feet along its view direction. */
	public static PenetrateRules.Dest findDestination(Level level, Entity entity, double distance) {
		Vec3 feet = entity.position();
		Vec3 dir = entity.getViewVector(1f);
		return PenetrateRules.findDestination(feet.x, feet.y, feet.z, dir.x, dir.y, dir.z, distance,
				(x, y, z) -> isFree(level, x, y, z));
	}

	/**
	 * Passable blocks only — feet and head must be outside every collision shape. Blocks in unloaded
	 * chunks count as blocked.
	 */
	public static boolean isFree(Level level, int x, int y, int z) {
		// Two blocks are tested: the feet block and the one above it.
		for (int dy = 0; dy <= 1; dy++) {
			BlockPos pos = new BlockPos(x, y + dy, z);
			// An unloaded block counts as solid, so the walk treats it as wall.
			if (!level.hasChunkAt(pos)) {
				return false;
			}
			if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** CP per block after the skill's consume speed. */
	public float realCpPerBlock(float exp) {
		return PenetrateRules.cpPerBlock(exp) * getCpConsumeSpeed();
	}

	/** The requested distance, limited by the current CP unless in creative. */
	public double reachable(Player player, double requested, float exp) {
		if (player.isCreative()) {
			return requested;
		} else {
			// Example: 50 CP at 10 CP per block (after consume speed) caps the request at 5
			// blocks.
			return PenetrateRules.cpLimited(requested, CPData.get(player).getCP(), realCpPerBlock(exp));
		}
	}

	private static final class PenetrateContext extends SkillContext {

		/**
		 * Read once, so every cost and limit in this activation uses the same exp.
		 */
		private final float exp;
		private double requested;

		PenetrateContext(ServerPlayer player, PenetrateTeleportSkill skill) {
			super(player, skill);
			this.exp = getSkillExp();
			this.requested = PenetrateRules.maxDistance(exp);
		}

		@Override
		protected void onKeyDown() {
			// Outside creative, a player with no CP ends the activation at once.
			if (!getPlayer().isCreative() && CPData.get(getPlayer()).getCP() <= 0) {
				terminate();
			}
		}

		@Override
		protected void onClientMessage(String channel, CompoundTag data) {
			if (CHANNEL_DISTANCE.equals(channel)) {
				// A missing key reads 0.0 and is clamped up to MIN_DISTANCE.
				this.requested = PenetrateRules.clampRequested(data.getDouble(DISTANCE_KEY), exp);
			}
		}

		@Override
		protected void onKeyUp() {
			// The context ends whether or not the teleport happened.
			execute();
			terminate();
		}

		/** Plans the destination, bills CP by the distance actually travelled, and teleports. */
		private void execute() {
			ServerPlayer player = getPlayer();
			ServerLevel level = player.serverLevel();
			PenetrateTeleportSkill skill = (PenetrateTeleportSkill) getSkill();
			double distance = skill.reachable(player, this.requested, this.exp);
			// Below half a block nothing happens and no CP is spent.
			if (distance < PenetrateRules.MIN_DISTANCE) {
				return;
			}
			PenetrateRules.Dest dest = PenetrateTeleportSkill.findDestination(level, player, distance);
			if (!dest.available()) {
				return;
			}
			Vec3 from = player.position();
			Vec3 point = new Vec3(dest.x(), dest.y(), dest.z());
			// After a wall, findSafe gets the exit distance as its lower bound, for example 4.0 if
			// the ray left the wall at 4.0; otherwise the bound is the smaller of 0.5 and the
			// distance walked.
			double minDistance = dest.stage() == PenetrateRules.Stage.AFTER ? dest.exitDistance()
					: Math.min(PenetrateRules.MIN_DISTANCE, dest.distance());
			Optional<Vec3> safe = SafeTeleport.findSafe(level, player, from, point, minDistance);
			if (safe.isEmpty()) {
				return;
			}
			Vec3 to = safe.get();
			double real = from.distanceTo(to);
			float overload = PenetrateRules.overload(exp);
			// The base rate here is unscaled; the consume speed is applied when the charge is
			// made.
			float cp = (float) (real * PenetrateRules.cpPerBlock(exp));
			if (!canConsume(overload, cp)) {
				// Dividing by the consume speed caps the scaled charge just below the CP pool. For
				// example, 30 CP at speed 1.5 gives at most 19.998.
				cp = Math.min(cp, CPData.get(player).getCP() / skill.getCpConsumeSpeed() * 0.9999F);
			}
			// If even the capped charge is refused, nothing moves.
			if (!consume(overload, cp)) {
				return;
			}
			addSkillExp((float) (PenetrateRules.EXP_PER_BLOCK * real));
			setCooldown(PenetrateRules.cooldownTicks(exp));
			CompoundTag data = new CompoundTag();
			MagMovementSkill.writeVec(data, FROM_KEY, from);
			MagMovementSkill.writeVec(data, TO_KEY, to);
			// The effect is sent before the move, with the origin and final landing point.
			sendEffect(CHANNEL_TELEPORT, data);
			SafeTeleport.teleport(player, to);
		}
	}
}
