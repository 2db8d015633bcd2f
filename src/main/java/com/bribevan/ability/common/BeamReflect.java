package com.bribevan.ability.common;

import com.bribevan.ability.Skill;
import com.bribevan.registry.ModDamageTypes;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Beam reflection between players: decides whether a shot is reflected via
 * {@link BeamReflectEvent}, where a beam stops in front of the target, and
 * the reflector's short counter-shot.
 */
public final class BeamReflect {

	/** How far a reflector's counter-attack reaches. */
	public static final double COUNTER_RANGE = 10;

	private BeamReflect() {}

	/**
	 * Whether {@code target} reflects {@code caster}'s shot. Only another
	 * player the caster may harm can reflect; for those a
	 * {@link BeamReflectEvent} is posted, and the shot counts as reflected
	 * when the event is cancelled.
	 */
	public static boolean reflects(ServerPlayer caster, Skill skill, LivingEntity target,
			Vec3 origin, Vec3 dir, float damage, float counterDamage) {
		// Only a different player whom the caster may harm can reflect. Mobs, self-hits and
		// protected players return false without posting an event.
		if (!(target instanceof ServerPlayer entityAim) || entityAim == caster
				|| !caster.canHarmPlayer(entityAim)) {
			return false;
		}
		// The direction is normalized here, so listeners always get a unit vector whatever length
		// the caller passed.
		var event = new BeamReflectEvent(caster, skill, entityAim,
				origin, dir.normalize(), damage, counterDamage);
		return NeoForge.EVENT_BUS.post(event).isCanceled();
	}

	/**
	 * How far along the ray the target's center lies, so a beam can stop in
	 * front of it; clamped to {@code 0} for targets behind the origin.
	 */
	public static double cutLength(Vec3 origin, Vec3 dir, Entity target) {
		// This projects the center onto the unit ray. Example: origin (0,0,0), dir (2,0,0), center
		// (3,1,0) gives 3. A center behind the origin would be negative and becomes 0.
		return Math.max(0, target.getBoundingBox().getCenter()
				.subtract(origin).dot(dir.normalize()));
	}

	/**
	 * What {@link #counterAttack} did: where the beam stopped, who it hit
	 * ({@code null} when nothing was hit), and whether damage was dealt.
	 */
	public record Counter(Vec3 end, @Nullable LivingEntity hit, boolean hurt) {}

	/**
	 * The reflector firing back: a hitscan from the reflector's eye along
	 * their view, stopping at the first block collider or {@link #COUNTER_RANGE},
	 * damaging the first targetable living entity on the way if it may be
	 * harmed.
	 */
	public static Counter counterAttack(ServerPlayer reflector, float damage,
			ResourceKey<DamageType> type) {
		Vec3 eye = reflector.getEyePosition();
		Vec3 far = eye.add(reflector.getViewVector(1).scale(COUNTER_RANGE));
		HitResult block = reflector.level().clip(new ClipContext(
				eye, far, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, reflector));
		// On a miss, far is used so the full COUNTER_RANGE stays searchable.
		Vec3 end = block.getType() == HitResult.Type.MISS
				? far : block.getLocation();
		// The entity search stops at the block hit, so entities behind a wall are never struck.
		// The box is inflated by 1 so entities that stick out past the segment's own box are still
		// candidates.
		EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(reflector.level(),
				reflector, eye, end, new AABB(eye, end).inflate(1),
				SkillTargets::isTargetable);
		if (hitResult != null && hitResult.getEntity() instanceof LivingEntity hit) {
			// mayHarm runs first, so hurt is never attempted on a protected target. hurt can still
			// return false if the damage is refused.
			boolean hurt = SkillTargets.mayHarm(reflector, hit, true)
					&& hit.hurt(ModDamageTypes.source(reflector, type), damage);
			// The reported end is the point on the entity, not the block end.
			return new Counter(hitResult.getLocation(), hit, hurt);
		}
		return new Counter(end, null, false);
	}
}
