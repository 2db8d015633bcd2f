package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mark teleport: holding the key grows the reach along the look ({@link MarkTeleportRules}); on
 * release the player lands where the aim points, standing on the floor hit, off the side of a wall
 * or under a ceiling, if the spot is safe and far enough.
 */
public class MarkTeleportSkill extends Skill {

	public static final String CHANNEL_DISTANCE = "distance";
	public static final String DISTANCE_KEY = "d";
	public static final String CHANNEL_TELEPORT = "teleport";

	/** Whether the aimed landing can be used. */
	public enum Status {
		OK,
		/** Closer than {@link MarkTeleportRules#MIN_DISTANCE}. */
		TOO_SHORT,
		/** Inside blocks, over a hazard or out of the world. */
		BLOCKED
	}

	/** The predicted landing: feet position and whether it is usable. */
	public record Aim(Vec3 feet, Status status) {}

	public MarkTeleportSkill(Skill.Properties props) {
		super(props);
	}

	@Override
	public SkillContext createContext(ServerPlayer player) {
		return new MarkContext(player, this);
	}

	/** The CP a teleport may still spend, after the skill's consume speed; creative is unlimited. */
	public static double cpBudget(Player player, Skill skill) {
		if (player.isCreative()) {
			return Double.POSITIVE_INFINITY;
		}
		return CPData.get(player).getCP() / skill.getCpConsumeSpeed();
	}

	/** Where the player would land aiming {@code range} blocks along the look. */
	public static Aim aim(Player player, double range) {
		Level level = player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1F).scale(range));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		Vec3 feet;
		if (hit.getType() != HitResult.Type.BLOCK) {
			feet = end.subtract(0, player.getEyeHeight(), 0);
		} else {
			Vec3 at = hit.getLocation();
			Direction face = hit.getDirection();
			if (face == Direction.UP) {
				feet = at;
			} else if (face == Direction.DOWN) {
				feet = new Vec3(at.x, MarkTeleportRules.ceilingFeetY(at.y, player.getBbHeight()), at.z);
			} else {
				double[] dest = MarkTeleportRules.sideDestination(at.x, at.z, face.getStepX(), face.getStepZ(),
						player.getBlockY());
				int[] head = MarkTeleportRules.sideHeadPos(dest);
				BlockPos headPos = new BlockPos(head[0], head[1], head[2]);
				boolean headBlocked = !level.getBlockState(headPos).getCollisionShape(level, headPos).isEmpty();
				feet = new Vec3(dest[0], MarkTeleportRules.sideHeadAdjust(dest[1], headBlocked), dest[2]);
			}
		}
		if (!MarkTeleportRules.farEnough(feet.distanceTo(player.position()))) {
			return new Aim(feet, Status.TOO_SHORT);
		}
		Optional<Vec3> safe = SafeTeleport.validate(level, player, feet);
		if (safe.isEmpty()) {
			return new Aim(feet, Status.BLOCKED);
		}
		Vec3 landing = safe.get();
		return new Aim(landing, MarkTeleportRules.farEnough(landing.distanceTo(player.position()))
				? Status.OK : Status.TOO_SHORT);
	}

	private static final class MarkContext extends SkillContext {

		private final float exp;
		/** The wheel request; NaN until one arrives. */
		private double requested = Double.NaN;

		MarkContext(ServerPlayer player, MarkTeleportSkill skill) {
			super(player, skill);
			this.exp = getSkillExp();
		}

		@Override
		protected void onClientMessage(String channel, CompoundTag data) {
			if (CHANNEL_DISTANCE.equals(channel)) {
				requested = MarkTeleportRules.clampRequested(data.getDouble(DISTANCE_KEY), exp);
			}
		}

		@Override
		protected void onKeyUp() {
			execute();
			terminate();
		}

		private void execute() {
			ServerPlayer player = getPlayer();
			double budget = cpBudget(player, getSkill());
			double range = MarkTeleportRules.effectiveRange(
					MarkTeleportRules.rangeNow(exp, getTicksAlive(), budget), requested);
			Aim aim = aim(player, range);
			if (aim.status() != Status.OK) {
				return;
			}
			Vec3 from = player.position();
			double distance = from.distanceTo(aim.feet());
			float cp = player.isCreative() ? 0F : MarkTeleportRules.cpCost(exp, distance, budget);
			if (!consume(MarkTeleportRules.overload(exp), cp)) {
				return;
			}
			addSkillExp(MarkTeleportRules.expGain(distance));
			setCooldown(MarkTeleportRules.cooldown(exp));
			CompoundTag data = new CompoundTag();
			MagMovementSkill.writeVec(data, "from", from);
			MagMovementSkill.writeVec(data, "to", aim.feet());
			sendEffect(CHANNEL_TELEPORT, data);
			SafeTeleport.teleport(player, aim.feet());
		}
	}
}
