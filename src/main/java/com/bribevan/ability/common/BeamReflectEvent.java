package com.bribevan.ability.common;

import com.bribevan.ability.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Fired when a player's beam reaches another player it may harm. Cancel the
 * event to make the shot count as reflected: {@link BeamReflect#reflects}
 * then returns {@code true}. The event itself deals no damage and changes
 * nothing else.
 */
public class BeamReflectEvent extends Event implements ICancellableEvent {

	/**
	 * Every field is final and there are no setters, so a listener can only influence the shot by
	 * cancelling.
	 */
	private final ServerPlayer caster;
	private final Skill skill;
	private final ServerPlayer target;
	private final Vec3 origin;
	private final Vec3 dir;
	private final float damage;
	private final float counterDamage;

	public BeamReflectEvent(ServerPlayer caster, Skill skill, ServerPlayer target,
			Vec3 origin, Vec3 dir, float damage, float counterDamage) {
		this.caster = caster;
		this.skill = skill;
		this.target = target;
		this.origin = origin;
		this.dir = dir;
		this.damage = damage;
		this.counterDamage = counterDamage;
	}

	/** The player who fired the shot. */
	public ServerPlayer getCaster() {
		return caster;
	}

	/** The skill that fired the shot. */
	public Skill getSkill() {
		return skill;
	}

	/**
	 * The player the shot reached. Cancelling the event means this player reflected it.
	 */
	public ServerPlayer getTarget() {
		return target;
	}

	/** Where the shot originates. */
	public Vec3 getOrigin() {
		return origin;
	}

	/** The shot's unit direction. */
	public Vec3 getDir() {
		return dir;
	}

	/** The shot's damage. */
	public float getDamage() {
		return damage;
	}

	/** The damage a counter-attack by the target should deal. */
	public float getCounterDamage() {
		return counterDamage;
	}
}
