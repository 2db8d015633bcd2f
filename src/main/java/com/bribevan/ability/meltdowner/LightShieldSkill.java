/*
 * Light Shield. Pressing the key checks one tick of CP, pays the initial overload and records the
 * resulting overload as a floor. Each held tick restores overload to that floor, spends CP,
 * damages targetable entities in the front cone and ends after maxTicks. While started,
 * LightShieldEvents sends incoming damage to handleAttacked, which absorbs part of frontal hits at
 * most once per interval. Ending a started shield sends a stop effect and, unless the player died
 * or logged out, applies slowness and a cooldown that grows with the ticks held.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModDamageTypes;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Light Shield. Pressing pays the initial overload; while held, the shield
 * spends CP each tick, damages targets in the front cone and absorbs damage
 * coming from the front.
 */
public class LightShieldSkill extends Skill {

    public static final String CHANNEL_START = "start";
    public static final String CHANNEL_STOP = "stop";

    public LightShieldSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new LightShieldContext(player, this);
    }

    /** Active, started shield of this player. */
    @Nullable
    public static LightShieldContext activeShield(Player player) {
        for (SkillContext context : SkillContexts.active(player).snapshot()) {
            if (context instanceof LightShieldContext shield && !shield.isTerminated()
                    && shield.started) {
                return shield;
            }
        }
        return null;
    }

    public static final class LightShieldContext extends SkillContext {

        private final LightShieldSkill skill;
        private final float exp;
        private int ticks;
        /**
         * Integer.MIN_VALUE makes the first intervalElapsed check pass, whatever the tick count.
         */
        private int lastAbsorb = Integer.MIN_VALUE;
        private float overloadFloor;
        private boolean started;

        LightShieldContext(ServerPlayer player, LightShieldSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
        }

        public int activeTicks() {
            return ticks;
        }

        @Override
        protected void onKeyDown() {
            // Pays the initial overload; CP is only checked here and spent per tick.
            if (!canConsume(0f, LightShieldRules.cpPerTick(exp))
                    || !consume(LightShieldRules.initialOverload(exp), 0f)) {
                terminate();
                return;
            }
            // Read after paying, so the floor already includes the initial overload.
            overloadFloor = CPData.get(getPlayer()).getOverload();
            started = true;
            sendEffect(CHANNEL_START, new CompoundTag());
        }

        @Override
        protected void onKeyTick() {
            // Keep overload from dropping below the level reached at start.
            ServerPlayer player = getPlayer();
            // The floor is restored before paying and counting, so overload stays raised even on a
            // tick whose CP payment fails.
            CPData.get(player).raiseOverloadTo(overloadFloor);
            // ticks is the shield's clock for the absorb interval, the duration limit and the
            // cooldown.
            ticks++;
            if (!consume(0f, LightShieldRules.cpPerTick(exp))) {
                terminate();
                return;
            }
            addSkillExp(LightShieldRules.EXP_TICK);
            touch(player);
            if (LightShieldRules.isOver(ticks, exp)) {
                terminate();
            }
        }

        private void touch(ServerPlayer player) {
            double r = LightShieldRules.TOUCH_RADIUS;
            float cp = LightShieldRules.actionCp(exp);
            float overload = LightShieldRules.actionOverload(exp);
            // The box is inflated by 3 on every side and then cut by the squared distance (9), so
            // entities in the box corners but farther than 3 blocks are left out.
            for (Entity entity : player.level().getEntities(player,
                    player.getBoundingBox().inflate(r),
                    e -> SkillTargets.isTargetable(e) && e.distanceToSqr(player) <= r * r)) {
                LivingEntity target = (LivingEntity) entity;
                // Entities still in hurt immunity are skipped without any cost check.
                if (target.invulnerableTime <= 0 && inFront(player, target.position())) {
                    // Returning here skips every remaining entity for this tick once one action
                    // cannot be paid.
                    if (!canConsume(overload, cp)) {
                        return;
                    }
                    if (MdDamage.attack(player, skill, ModDamageTypes.LIGHT_SHIELD, target,
                            LightShieldRules.touchDamage(exp))) {
                        // Only a successful hit pays the action cost.
                        consume(overload, cp);
                        addSkillExp(LightShieldRules.EXP_TOUCH);
                    }
                }
            }
        }

        private static boolean inFront(Player player, Vec3 position) {
            return LightShieldRules.inCone(position.x - player.getX(), position.z - player.getZ(),
                    player.getYHeadRot());
        }

        /** Absorbs part of the damage from the front; returns the remaining damage. */
        public float handleAttacked(DamageSource source, float amount) {
            // Damage passes through unchanged when it is zero or less, carries the
            // bypasses-invulnerability tag, or comes within 18 shield ticks of the last absorb.
            if (amount <= 0f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || !LightShieldRules.intervalElapsed(ticks, lastAbsorb)) {
                return amount;
            }
            ServerPlayer player = getPlayer();
            Entity origin = source.getDirectEntity();
            // A source with no direct entity, or the player themself, counts as frontal; only a
            // direct entity outside the cone is refused.
            if (origin != null && origin != player && !inFront(player, origin.position())) {
                return amount;
            }
            lastAbsorb = ticks;
            // The interval restarts even if the cost cannot be paid.
            if (!consume(LightShieldRules.actionOverload(exp), LightShieldRules.actionCp(exp))) {
                return amount;
            }
            addSkillExp(LightShieldRules.EXP_ABSORB);
            // At exp 0 up to 15 is removed, so 20 damage becomes 5 and 10 damage becomes 0.
            return LightShieldRules.absorb(amount, LightShieldRules.absorbAmount(exp));
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            if (!started) {
                return;
            }
            started = false;
            sendEffect(CHANNEL_STOP, new CompoundTag());
            if (reason == TerminationReason.DEATH || reason == TerminationReason.LOGOUT) {
                return;
            }
            ServerPlayer player = getPlayer();
            // Slowness lasts 100 ticks at amplifier 1; a shield held 60 ticks at exp 0 then gets a
            // cooldown of 120.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    LightShieldRules.SLOW_TICKS, LightShieldRules.SLOW_AMPLIFIER));
            setCooldown(LightShieldRules.cooldown(exp, ticks));
        }
    }
}
