package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.Vec3;

/**
 * 벡터 편향 (Vector Deflector) — 벡터조작 LV2. A sphere of force around the user:
 * while the field is open it <b>stops entities in range</b> (destroying
 * self-propelled projectiles) for a continuous CP drain, and <b>reduces player
 * damage</b> at a rate that scales with 경험치. Toggle: the field runs until
 * cancelled or CP runs out.
 *
 * <p>{@link VecTargets} finds the entities to stop and {@link VecDeviationEvents}
 * reduces player damage.
 */
public class VecDeviationSkill extends Skill {
    /** Client FX channel — a held entity was frozen. */
    public static final String CHANNEL_STOP = "stop";

    /** Client FX channel — a hit was mitigated. */
    public static final String CHANNEL_HIT = "hit";

    // CHANNEL_STOP payload: which entity was held + where.
    public static final String ENTITY_KEY = "id";
    /**
     * These payload keys are written in deviate, and any reader of the stop channel must use the
     * same strings.
     */
    public static final String POS_KEY = "pos";

    public VecDeviationSkill(Properties properties) {
        super(properties);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new VecDeviationContext(player, this);
    }

    /** Toggle: tap to open/close the field. */
    @Override
    public boolean isToggle() {
        return true;
    }

    /** The first started 벡터 편향 field of {@code player}, or {@code null}. */
    @Nullable
    public static VecDeviationContext activeField(Player player) {
        // Unstarted or terminated contexts are skipped, so a field that failed to open never
        // reduces damage.
        for (SkillContext ctx : SkillContexts.active(player).snapshot()) {
            if (ctx instanceof VecDeviationContext field && !field.isTerminated() && field.isStarted()) {
                return field;
            }
        }
        return null;
    }

    /**
     * Whether {@code entity} is self-propelled — a projectile that keeps driving
     * itself, so clearing its velocity would not hold it. These are
     * <em>destroyed</em> by the field; other entities are merely frozen.
     */
    public static boolean isSelfPropelled(Entity entity) {
        // Fireballs / dragon breath / wither skulls and shulker bullets.
        return entity instanceof AbstractHurtingProjectile
                || entity instanceof ShulkerBullet;
    }

    public static final class VecDeviationContext extends SkillContext {
        /**
         * Read once at construction, so the field's costs stay fixed for its lifetime even as exp
         * grows.
         */
        private final float exp = getSkillExp();
        private boolean started;
        /** Overload level at activation; kept from falling below this while the field is up. */
        private float overloadFloor;
        /** Entities stopped or destroyed by this field. */
        private int stopped;

        VecDeviationContext(ServerPlayer player, VecDeviationSkill skill) {
            super(player, skill);
        }

        public boolean isStarted() {
            return started;
        }

        public int stoppedCount() {
            return stopped;
        }

        @Override
        protected void onKeyDown() {
            // Checks that one tick of CP is affordable without charging it, then takes only the
            // activation Overload.
            if (canConsume(0F, VecDeviationRules.cpPerTick(exp))
                    && consume(VecDeviationRules.initialOverload(exp), 0F)) {
                started = true;
                // Read after the activation cost is charged, so the floor already includes it.
                overloadFloor = CPData.get(getPlayer()).getOverload();
            } else {
                // Cannot afford to open the field: deny and close.
                getPlayer().playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1F, 1F);
                // Leaves started false, so tick and activeField both ignore this context.
                terminate();
            }
        }

        @Override
        protected void tick() {
            // Also covers ticks that arrive before onKeyDown has opened the field.
            if (!started) return;
            ServerPlayer player = getPlayer();
            // Keep the Overload from decaying below its level at activation.
            CPData.get(player).raiseOverloadTo(overloadFloor);
            // Passive cost: CP every tick + upkeep Overload; the field ends when it can't pay.
            if (!consume(VecDeviationRules.overloadPerTick(exp), VecDeviationRules.cpPerTick(exp))) {
                // Returning here skips this tick's interceptions, so no per-entity cost follows a
                // failed upkeep.
                terminate();
                return;
            }
            for (Entity entity : VecTargets.inRange(player, VecDeviationRules.RADIUS)) {
                deviate(entity);
            }
        }

        /** Stops the entity in place, or destroys it if it is self-propelled. Each
         *  interception is charged a difficulty-scaled CP cost on top of the per-tick
         *  upkeep in {@link #tick}. */
        private void deviate(Entity entity) {
            ServerPlayer player = getPlayer();
            float difficulty = VecTargets.difficulty(entity.getType());
            // Charged per entity on top of the tick upkeep, scaled by difficulty and the skill's
            // CP consume speed.
            CPData.get(player).consumeWithForce(player, 0F,
                    VecDeviationRules.entityCost(exp, difficulty) * getSkill().getCpConsumeSpeed());
            // Mid-body: the centre of the entity's hitbox, above its feet.
            Vec3 pos = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            // The position is taken before discard, so particles and the effect payload still have
            // a place after removal.
            if (isSelfPropelled(entity)) {
                entity.discard();
                player.serverLevel().sendParticles(ParticleTypes.POOF, pos.x, pos.y, pos.z,
                        6, 0.15, 0.15, 0.15, 0.01);
            } else {
                // Only the velocity is zeroed. Self-propelled entities would keep driving
                // themselves, which is why they are discarded instead.
                entity.setDeltaMovement(Vec3.ZERO);
                entity.hurtMarked = true;   // push the zero velocity to the client
                entity.hasImpulse = true;
                // A held arrow deals no damage.
                if (entity instanceof AbstractArrow arrow) arrow.setBaseDamage(0D);
                VecTargets.mark(entity);
            }
            addSkillExp(VecDeviationRules.entityExp(difficulty));
            // Counts both frozen and destroyed entities.
            stopped++;

            CompoundTag data = new CompoundTag();
            data.putInt(ENTITY_KEY, entity.getId());
            MagMovementSkill.writeVec(data, POS_KEY, pos);
            sendEffect(CHANNEL_STOP, data);
        }

        /** Called from {@link VecDeviationEvents} on incoming damage. Cuts the hit by
         *  the exp-scaled fraction, charging a CP cost. Hits that bypass
         *  invulnerability or exceed the cap are returned unchanged. */
        public float handleDamage(DamageSource source, float amount) {
            // Non-positive, NaN, bypassing or over-cap hits return unchanged, with no CP, exp or
            // effect.
            if (!VecDeviationRules.reduces(amount, source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))) {
                return amount;
            }
            ServerPlayer player = getPlayer();
            // A flat CP charge per reduced hit, whatever the hit's size.
            CPData.get(player).consumeWithForce(player, 0F,
                    VecDeviationRules.hitCost(exp) * getSkill().getCpConsumeSpeed());
            // Exp uses the amount before the cut.
            addSkillExp(VecDeviationRules.damageExp(amount));
            sendEffect(CHANNEL_HIT, new CompoundTag());
            return VecDeviationRules.reducedDamage(amount, exp);
        }
    }
}
