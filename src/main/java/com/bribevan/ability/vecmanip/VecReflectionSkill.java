/*
 * A toggle skill that, while active, turns nearby moving projectiles and entities toward the
 * player's aim point, reflects incoming damage back at the attacker and counters beams. A key
 * press starts the field only if CP and overload allow, and it records the overload reached at
 * that moment. Each later tick restores that overload level, drains CP and handles up to 16
 * targets. handleHit and handleBeam are public entry points for incoming hits and beam events;
 * each charges CP scaled by damage, grants exp and sends a client effect. The static REFLECTING
 * set stops a counter-attack from being reflected again.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BeamReflect;
import com.bribevan.ability.common.BeamReflectEvent;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModDamageTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.Vec3;

public class VecReflectionSkill extends Skill {

    /**
     * Effect channel names passed to sendEffect; the keys below name fields of the extra tag
     * written by sendReflect and handleBeam.
     */
    public static final String CHANNEL_REFLECT = "reflect";

    public static final String CHANNEL_BEAM = "beam";

    public static final String CHANNEL_PULSE = "pulse";

    public static final String POS_KEY = "pos";

    public static final String DIR_KEY = "dir";

    public static final String LENGTH_KEY = "len";

    /**
     * Holds the beam's source skill id, written as a string by handleBeam.
     */
    public static final String BEAM_KEY = "skill";

    /**
     * UUIDs of players currently dealing a counter-attack, shared by all contexts; handleHit
     * refuses to reflect while the player's id is here, and add/remove are paired in try/finally
     * so an exception in the attack can't leave the id behind.
     */
    private static final java.util.Set<java.util.UUID> REFLECTING = new java.util.HashSet<>();

    public VecReflectionSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new VecReflectionContext(player, this);
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    /**
     * Scans a snapshot of the player's active contexts and returns the first that has started and
     * is not terminated, or null; a context whose key press failed is terminated and never
     * started, so it is never returned.
     */
    @Nullable
    public static VecReflectionContext activeField(Player player) {
        for (SkillContext ctx : com.bribevan.ability.context.SkillContexts.active(player).snapshot()) {
            if (ctx instanceof VecReflectionContext ref && !ref.isTerminated() && ref.isStarted()) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Clips blocks from the eye up to 20 blocks along the view, then searches targetable entities
     * between eye and that end (box inflated by 1), skipping ignore; returns the hit entity's box
     * center, else the block hit point, else the point 20 blocks out.
     */
    static net.minecraft.world.phys.Vec3 aimPoint(ServerPlayer player, @Nullable Entity ignore) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 far = eye.add(player.getViewVector(1f).scale(20));
        net.minecraft.world.phys.HitResult clip = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, far, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        net.minecraft.world.phys.Vec3 end = clip.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? far : clip.getLocation();
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil
                .getEntityHitResult(player.level(), player, eye, end,
                        new net.minecraft.world.phys.AABB(eye, end).inflate(1.0),
                        e -> e != ignore && SkillTargets.isTargetable(e));
        if (hit != null) {
            return hit.getEntity().getBoundingBox().getCenter();
        }
        return end;
    }

    public static final class VecReflectionContext extends SkillContext {

        /**
         * Set only when onKeyDown succeeds; tick does nothing until then.
         */
        private boolean started;
        /**
         * Overload level read right after the start cost was consumed, so it includes that cost;
         * tick passes it to raiseOverloadTo every tick.
         */
        private float overloadFloor;
        /**
         * Counts every reflection, whether of an entity, a hit or a beam.
         */
        private int reflected;

        VecReflectionContext(ServerPlayer player, VecReflectionSkill skill) {
            super(player, skill);
        }

        public boolean isStarted() {
            return started;
        }

        public int reflectedCount() {
            return reflected;
        }

        private float exp() {
            return getSkillExp();
        }

        /**
         * All three checks must pass in order: enough CP for one tick of upkeep, room for the
         * overload cost scaled by the skill's consume speed (skipped in creative), and the
         * overload consume itself; otherwise a deny sound plays and the context terminates.
         */
        @Override
        protected void onKeyDown() {
            ServerPlayer player = getPlayer();
            CPData data = CPData.get(player);
            float keep = VecReflectionRules.overloadKeep(exp()) * getSkill().getOverloadConsumeSpeed();
            if (canConsume(0f, VecReflectionRules.cpPerTick(exp()))
                    && (player.isCreative() || VecReflectionRules.overloadFits(
                            data.getOverload(), keep, data.getMaxOverload()))
                    && consume(VecReflectionRules.overloadKeep(exp()), 0f)) {
                started = true;
                overloadFloor = data.getOverload();
                return;
            }
            player.playNotifySound(com.bribevan.registry.ModSounds.DENY.get(),
                    SoundSource.PLAYERS, 1f, 1f);
            terminate();
        }

        @Override
        protected void tick() {
            if (!started) {
                return;
            }
            ServerPlayer player = getPlayer();

            CPData.get(player).raiseOverloadTo(overloadFloor);

            // Per-tick CP upkeep; if it fails, the field ends before any target is handled.
            if (!consume(0f, VecReflectionRules.cpPerTick(exp()))) {
                terminate();
                return;
            }

            // Targets within 4 blocks that classify as affected. With 20 targets, capped reaches
            // 16 after the 16th reflection, so the 17th pass breaks; the loop also stops once a
            // per-entity CP charge has terminated the context.
            List<Entity> targets = VecTargets.inRange(player, 4.0);
            int capped = 0;
            for (Entity target : targets) {
                if (capped++ >= 16 || isTerminated()) {
                    break;
                }
                reflectEntity(target);
            }
            // Pulse effect once every 20 ticks while the field is alive.
            if (!isTerminated() && getTicksAlive() % 20 == 0) {
                sendEffect(CHANNEL_PULSE, new CompoundTag());
            }
        }

        /**
         * Charges CP by the target's type difficulty, then aims the target from its center toward
         * the player's aim point while keeping its speed; the target itself is passed as ignore so
         * it never aims at itself.
         */
        private void reflectEntity(Entity target) {
            ServerPlayer player = getPlayer();
            float difficulty = VecTargets.difficulty(target.getType());
            if (!consume(0f, VecReflectionRules.cpPerEntity(exp(), difficulty))) {
                terminate();
                return;
            }
            Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 dir = VecReflectionSkill.aimPoint(player, target).subtract(center);
            // If the aim point sits on the target center, normalizing would give no direction, so
            // the view direction is used.
            if (dir.lengthSqr() < 1.0e-6) {
                dir = player.getViewVector(1f);
            }
            dir = dir.normalize();

            // Shulker bullets are removed with a puff of particles instead of being redirected,
            // but still give exp and count.
            if (target instanceof ShulkerBullet) {
                target.discard();
                player.serverLevel().sendParticles(ParticleTypes.POOF, center.x(), center.y(), center.z(), 6, 0.15, 0.15, 0.15, 0.01);
            } else {
                // Speed is kept: an arrow moving 3 blocks per tick leaves at 3 along dir.
                // Projectiles go through shoot with zero inaccuracy; other entities get their
                // velocity set directly.
                double speed = target.getDeltaMovement().length();
                if (target instanceof Projectile projectile) {
                    projectile.shoot(dir.x, dir.y, dir.z, (float) speed, 0f);
                    if (!(projectile instanceof net.minecraft.world.entity.projectile.ThrownTrident)) {
                        projectile.setOwner(player);
                    }
                } else {
                    target.setDeltaMovement(dir.scale(speed));
                }
                // Flags the new velocity for sync to clients; the mark makes later ticks classify
                // the entity as MARKED and skip it.
                target.hurtMarked = true;
                target.hasImpulse = true;
                VecTargets.mark(target);
            }
            addSkillExp(VecReflectionRules.expPerEntity(difficulty));
            reflected++;
            sendReflect(CHANNEL_REFLECT, center, dir, new CompoundTag());
        }


        /**
         * Returns true only when the hit was reflected; returns false when the rules reject it,
         * during a counter-attack, or when CP runs out, which also terminates the field.
         */
        public boolean handleHit(DamageSource source, float finalDamage) {
            ServerPlayer player = getPlayer();
            // Prefers the responsible entity, such as an arrow's shooter, over the direct one.
            Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            boolean reflecting = REFLECTING.contains(player.getUUID());
            if (!reflecting && VecReflectionRules.isReflectable(new VecReflectionRules.Hit(
                    finalDamage, attacker != null, attacker == player,
                    source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY),
                    source.is(ModDamageTypes.VEC_REFLECTION)))) {
                float exp = exp();
                if (!consume(0f, VecReflectionRules.cpPerDamage(exp, finalDamage))) {
                    terminate();
                    return false;
                }
                addSkillExp(VecReflectionRules.expPerDamage(finalDamage));
                reflected++;

                // Only a living attacker that is still alive is counter-attacked, with the reentry
                // guard held around the attack.
                if (attacker instanceof LivingEntity living && living.isAlive()) {
                    REFLECTING.add(player.getUUID());
                    try {
                        VecDamage.attack(player, getSkill(), ModDamageTypes.VEC_REFLECTION, living,
                                VecReflectionRules.reflectedDamage(exp, finalDamage));
                    } finally {
                        REFLECTING.remove(player.getUUID());
                    }
                }
                // The effect points from the eye to the attacker, or along the view when there is
                // no attacker or it sits at the eye; it starts at 0.6 of player height, 0.5 blocks
                // out along that direction.
                Vec3 toAttacker = (attacker != null
                        ? attacker.getBoundingBox().getCenter()
                        : player.getEyePosition()).subtract(player.getEyePosition());
                Vec3 dir = toAttacker.lengthSqr() < 1.0e-6 ? player.getViewVector(1f) : toAttacker.normalize();
                Vec3 pos = player.position().add(0, player.getBbHeight() * 0.6, 0)
                        .add(dir.scale(0.5));
                sendReflect(CHANNEL_REFLECT, pos, dir, new CompoundTag());
                return true;
            }
            return false;
        }

        /**
         * Reflects unless CP for the beam damage runs short, which terminates the field and
         * returns false.
         */
        public boolean handleBeam(BeamReflectEvent event) {
            ServerPlayer player = getPlayer();
            if (!consume(0f, VecReflectionRules.cpPerDamage(exp(), event.getDamage()))) {
                terminate();
                return false;
            }
            addSkillExp(VecReflectionRules.expPerDamage(event.getDamage()));
            reflected++;
            // This local shadows the field; the reflected++ above updates the field. The counter's
            // end point gives the beam length sent to clients.
            BeamReflect.Counter reflected = BeamReflect.counterAttack(
                    player, event.getCounterDamage(), ModDamageTypes.VEC_REFLECTION);
            Vec3 eye = player.getEyePosition();
            Vec3 view = player.getViewVector(1f);
            CompoundTag extra = new CompoundTag();
            extra.putFloat(LENGTH_KEY, (float) reflected.end().distanceTo(eye));
            extra.putString(BEAM_KEY, event.getSkill().getId().toString());
            Vec3 toCaster = event.getOrigin().subtract(eye);
            // Offsets the effect 0.5 blocks toward the beam's origin, or not at all when the
            // origin is at the eye; the direction sent is the view, not toward the caster.
            Vec3 pos = player.position().add(0, player.getBbHeight() * 0.6, 0)
                    .add(toCaster.lengthSqr() < 1.0e-6 ? Vec3.ZERO : toCaster.normalize().scale(0.5));
            sendReflect(CHANNEL_BEAM, pos, view, extra);
            return true;
        }

        /**
         * Writes pos and dir into the given tag, changing it, then sends it on the channel.
         */
        private void sendReflect(String channel, Vec3 pos, Vec3 dir, CompoundTag extra) {
            MagMovementSkill.writeVec(extra, POS_KEY, pos);
            MagMovementSkill.writeVec(extra, DIR_KEY, dir);
            sendEffect(channel, extra);
        }
    }
}
