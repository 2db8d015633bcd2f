package com.bribevan.ability.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry and predicates for skills that affect entities rather than blocks;
 * the Minecraft-touching wrapper around {@link TunnelRules#inCylinder} lives
 * in the methods below.
 */
public final class SkillTargets {

	private SkillTargets() {}

	/**
	 * An entity a skill may touch: living, alive, pickable and not a
	 * spectator.
	 */
	public static boolean isTargetable(Entity entity) {
		// All four checks must hold, and the LivingEntity test guarantees the cast in inCylinder.
		return entity instanceof LivingEntity && entity.isAlive()
				&& entity.isPickable() && !entity.isSpectator();
	}

	/**
	 * Whether {@code target} may receive an attack from {@code attacker}: any
	 * non-player always; a player only when {@code attackPlayerOption} is set
	 * and {@link Player#canHarmPlayer} allows it.
	 */
	public static boolean mayHarm(Player attacker, Entity target, boolean attackPlayerOption) {
		// Non-players are always harmable. The flag and canHarmPlayer only gate players.
		if (target instanceof Player other) {
			return attackPlayerOption && attacker.canHarmPlayer(other);
		}
		return true;
	}

	/**
	 * Targetable entities whose centers lie inside the cylinder of
	 * {@code radius} along the segment {@code origin + t·dir}, t in
	 * [0, range], nearest-first. {@code player} itself is excluded.
	 */
	public static List<LivingEntity> inCylinder(Player player, Vec3 origin, Vec3 dir,
			double range, double radius) {
		TunnelRules.Vec o = new TunnelRules.Vec(origin.x, origin.y, origin.z);
		TunnelRules.Vec d = new TunnelRules.Vec(dir.x, dir.y, dir.z);
		// Bound the candidate search by the segment's own AABB, inflated by the
		// radius and a block of margin.
		AABB box = new AABB(origin, origin.add(dir.normalize().scale(range))).inflate(radius + 1);

		record Hit(LivingEntity entity, double along) {}
		List<Hit> hits = new ArrayList<>();
		// getEntities excludes player itself from the candidates.
		for (Entity entity : player.level().getEntities(player, box, SkillTargets::isTargetable)) {
			Vec3 c = entity.getBoundingBox().getCenter();
			// t[0] is kept as the distance along the axis and used for sorting.
			double[] t = TunnelRules.axisDistances(o, d, new TunnelRules.Vec(c.x, c.y, c.z));
			if (TunnelRules.inCylinder(t[0], t[1], range, radius)) {
				hits.add(new Hit((LivingEntity) entity, t[0]));
			}
		}
		// A sorted ordered stream is stable, so equal distances keep encounter order.
		return hits.stream().sorted(Comparator.comparingDouble(Hit::along))
				.map(Hit::entity).toList();
	}
}
