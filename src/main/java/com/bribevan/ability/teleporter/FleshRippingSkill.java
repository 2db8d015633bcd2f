package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 屠宰 (Flesh Ripping): on key release, damages the entity the player looks at within
 * range. CP and overload are only consumed when the hit deals damage; there is a small
 * chance of a disgust (nausea) side effect for the caster.
 */
public class FleshRippingSkill extends Skill {

    /** Remote → nearby: confirmed rip {@code {target: entity id int}}. */
    public static final String CHANNEL_RIP = "rip";

    public static final String TARGET_KEY = "target";

    /** Override of the disgust roll; when null the player's own RNG is used. */
    @Nullable
    public static volatile DoubleSupplier disgustRollOverride = null;

    public FleshRippingSkill(Properties props) { super(props); }

    @Override public SkillContext createContext(ServerPlayer player) { return new FleshRippingContext(player, this); }

    private static final class FleshRippingContext extends SkillContext {

        private final float exp = getSkillExp();

        FleshRippingContext(ServerPlayer player, FleshRippingSkill skill) { super(player, skill); }

        @Override
        protected void onKeyDown() {
            // This is only a check at press time. Nothing is consumed until a rip actually deals
            // damage.
            if (!canConsume(FleshRippingRules.overload(exp), FleshRippingRules.cp(exp))) {
                getPlayer().playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                terminate();
            }
        }

        @Override
        protected void onKeyUp() {
            // Every release ends the context, whether or not the rip hit.
            fire();
            terminate();
        }

        private void fire() {
            ServerPlayer player = getPlayer();
            float cp = FleshRippingRules.cp(exp);
            float overload = FleshRippingRules.overload(exp);
            // Checked again because CP and overload can change between press and release.
            if (!canConsume(overload, cp)) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                return;
            }
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(player.getViewVector(1f).scale(FleshRippingRules.range(exp)));
            Entity target = ElectronBombSkill.traceRay(player, eye, end).entity();
            if (target == null) return; // miss: nothing consumed
            TpDamage.Result result = TpDamage.attack(
                    player, getSkill(), ModDamageTypes.FLESH_RIPPING,
                    target, FleshRippingRules.damage(exp));
            // A hit that deals no damage costs nothing and grants no EXP or cooldown.
            if (!result.hurt()) return; // no damage dealt: nothing consumed
            consume(overload, cp);
            addSkillExp(FleshRippingRules.EXP_HIT);
            setCooldown(FleshRippingRules.cooldownTicks(exp));
            // The volatile is read once, so the null check and the call see the same supplier.
            DoubleSupplier override = disgustRollOverride;
            double roll = override != null ? override.getAsDouble() : player.getRandom().nextDouble();
            // With a uniform roll in [0,1), this is a 5% chance per damaging rip.
            if (FleshRippingRules.disgusted(roll)) {
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, FleshRippingRules.DISGUST_TICKS, 0));
            }
            CompoundTag data = new CompoundTag();
            // Nearby clients receive only the entity id and resolve the victim themselves.
            data.putInt(TARGET_KEY, target.getId());
            sendEffect(CHANNEL_RIP, data);
        }
    }
}
