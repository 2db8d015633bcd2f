package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BeamReflect;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.common.TunnelBreaker;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server: MELTDOWNER charge (with movement slow) and beam (cylinder of targets + tunnel).
 */
public class MeltdownerSkill extends Skill {

    public static final String CHANNEL_START = "start";
    /** Shot effect: payload {@code origin[x,y,z]/dir[x,y,z]/length(float)} = final beam length. */
    public static final String CHANNEL_FIRE = "fire";
    public static final String CHANNEL_STOP = "stop";

    public static final String ORIGIN_KEY = "origin";
    public static final String DIR_KEY = "dir";
    public static final String LENGTH_KEY = "length";

    /** Identifier of the movement speed modifier applied while charging. */
    public static final ResourceLocation SLOW_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "meltdowner_charge");

    public MeltdownerSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new MeltdownerContext(player, this);
    }

    /** Remove the charge-phase movement slow. */
    public static void removeSlowness(Player player) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            attr.removeModifier(SLOW_MODIFIER_ID);
        }
    }

    /** Whether {@code target} reflects this shot. Real logic in {@link BeamReflect#reflects}. */
    static boolean reflects(ServerPlayer caster, MeltdownerSkill skill, LivingEntity target,
            Vec3 origin, Vec3 dir, float damage, float exp) {
        // The reflected damage comes from exp alone, not from the shot's charged damage.
        return BeamReflect.reflects(caster, skill, target, origin, dir,
                damage, MeltdownerRules.reflectDamage(exp));
    }

    public static final class MeltdownerContext extends SkillContext {

        private final MeltdownerSkill skill;
        private final float exp;
        private int ticks;
        private float overloadFloor;
        private boolean started;
        private boolean fired;

        MeltdownerContext(ServerPlayer player, MeltdownerSkill skill) {
            super(player, skill);
            this.skill = skill;
            // exp is read once when the context is created. Exp gained during this use does not
            // change its own numbers.
            this.exp = getSkillExp();
        }

        public int chargeTicks() {
            return ticks;
        }

        @Override
        protected void onKeyDown() {
            // Needs CP for one charge tick and pays the initial overload up front.
            if (canConsume(0.0F, MeltdownerRules.cpPerTick(exp))
                    && consume(MeltdownerRules.initialOverload(exp), 0.0F)) {
                // The floor is read after the overload is paid, so it includes that cost.
                overloadFloor = CPData.get(getPlayer()).getOverload();
                started = true;
                sendEffect(CHANNEL_START, new CompoundTag());
            } else {
                terminate();
            }
        }

        @Override
        protected void onKeyTick() {
            if (!started) {
                return;
            }
            ServerPlayer player = getPlayer();
            // Keep overload at least at the level reached on key down.
            CPData.get(player).raiseOverloadTo(overloadFloor);
            // ticks is incremented before the tolerance check. Tick 101 terminates, so at most 100
            // charge ticks are slowed and paid for.
            ticks++;
            // Charging ends when held past the tolerance or CP runs out.
            if (MeltdownerRules.isOverTolerance(ticks) || !consume(0.0F, MeltdownerRules.cpPerTick(exp))) {
                terminate();
                return;
            }
            // Slow grows by 1% per charge tick.
            AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attr != null) {
                // addOrUpdate replaces the modifier with the same id. The slow follows
                // slowAmount(ticks) rather than accumulating.
                attr.addOrUpdateTransientModifier(new AttributeModifier(
                        SLOW_MODIFIER_ID,
                        MeltdownerRules.slowAmount(ticks),
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        @Override
        protected void onKeyUp() {
            // A dead player, or a context whose key-down was refused, never fires. Releases below
            // MIN_TICKS end without a shot.
            if (started && MeltdownerRules.canFire(ticks) && getPlayer().isAlive()) {
                fire();
            }
            // Cleanup of slow and state happens in onTerminated.
            terminate();
        }

        private void fire() {
            fired = true;
            ServerPlayer player = getPlayer();
            Vec3 origin = player.getEyePosition();
            Vec3 dir = player.getViewVector(1.0F).normalize();
            double radius = MeltdownerRules.radius(exp);
            double length = MeltdownerRules.RANGE;
            // Damage is computed once and applied equally to every target in the cylinder.
            float damage = MeltdownerRules.damage(exp, ticks);

            // Damage targets in order; a reflecting target cuts the beam short and stops the loop.
            for (LivingEntity e : SkillTargets.inCylinder(player, origin, dir, MeltdownerRules.RANGE, radius)) {
                if (reflects(player, skill, e, origin, dir, damage, exp)) {
                    length = BeamReflect.cutLength(origin, dir, e);
                    break;
                }
                MdDamage.attack(player, skill, ModDamageTypes.MELTDOWNER, e, damage);
            }
            // Tunnel only along the (possibly cut) beam length, at most MAX_STEPS steps.
            int tunnelSteps = Math.min(MeltdownerRules.MAX_STEPS, (int) Math.ceil(length));
            TunnelBreaker.breakTunnel(player, skill, origin, dir,
                    new TunnelBreaker.Spec(radius, MeltdownerRules.energy(exp, ticks), tunnelSteps));
            // Exp and cooldown are applied only when the beam fires. A cancelled or too-short
            // charge sets no cooldown here.
            addSkillExp(MeltdownerRules.expGain(ticks));
            setCooldown(MeltdownerRules.cooldown(exp, ticks));

            CompoundTag e = new CompoundTag();
            e.put(ORIGIN_KEY, ElectronBombSkill.vec(origin));
            e.put(DIR_KEY, ElectronBombSkill.vec(dir));
            e.putFloat(LENGTH_KEY, (float) length);
            sendEffect(CHANNEL_FIRE, e);
        }

        public boolean hasFired() {
            return fired;
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // The slow is always removed, even if the charge never started.
            removeSlowness(getPlayer());
            if (!started) {
                return;
            }
            // Clearing started makes a second termination skip the stop effect.
            started = false;
            // A logged-out player has no client to notify.
            if (reason != TerminationReason.LOGOUT) {
                sendEffect(CHANNEL_STOP, new CompoundTag());
            }
        }
    }
}
