/*
 * Registers, at client setup, an effect handler and a context factory for the flesh-ripping skill.
 * The effect handler reacts only to the "rip" channel: it looks up the target entity by id, then
 * plays a sound at the target's mid-height and spawns a blood splash on it. Each AimContext reads
 * the skill exp on key down and shows a target marker. The marker's supplier traces a ray from the
 * player's eye along the view direction for the exp-based range on each call. Key up, abort and
 * termination all hide the marker.
 */
package com.bribevan.client.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.teleporter.FleshRippingRules;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.BloodSplashEffects;
import com.bribevan.client.effect.TargetMarkerRenderer;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 皮剥 client side — an aim target marker while the key is held, and the sound and blood splash of a rip.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FleshRippingClient {

    private FleshRippingClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(Teleporter.FLESH_RIPPING.getId(), FleshRippingClient::effect);
        ClientSkillContexts.registerFactory(
                Teleporter.FLESH_RIPPING.getId(), FleshRippingClient.AimContext::new);
    }

    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"rip".equals(channel)) return;

        // The id comes from the message data; if that entity is not loaded in this client's level,
        // no sound or splash is produced.
        Entity target = caster.level().getEntity(data.getInt("target"));
        if (target == null) return;

        // The sound sits at half the bounding-box height, e.g. a 1.8-tall target at y=64 sounds at
        // y=64.9.
        caster.level().playLocalSound(target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), ModSounds.GUTS.get(), SoundSource.PLAYERS, 0.5f, 1.0f, false);
        BloodSplashEffects.spawn(target, caster.getRandom());
    }

    /** Aim context for this client — shows the target marker while the key is held. */
    private static final class AimContext extends ClientSkillContext {

        private float exp;

        AimContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            // read once per key press.
            exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            TargetMarkerRenderer.show(this, this::marker);
        }

        @Nullable
        private TargetMarkerRenderer.Marker marker(float partialTick) {
            LocalPlayer player = Minecraft.getInstance().player;
            // Returning null after termination yields no marker even if the renderer still holds
            // this supplier.
            if (player == null || isTerminated()) return null;

            Vec3 eye = player.getEyePosition(partialTick);
            // The ray's end point is the eye position plus the view vector scaled by range(exp).
            Vec3 end = eye.add(player.getViewVector(partialTick).scale(FleshRippingRules.range(exp)));
            ElectronBombSkill.RayHit hit = ElectronBombSkill.traceRay(player, eye, end);
            return TargetMarkerRenderer.forTarget(player, hit.entity(), hit.end(), partialTick);
        }

        @Override
        protected void onKeyUp() {
            TargetMarkerRenderer.hide(this);
        }

        @Override
        protected void onKeyAbort() {
            TargetMarkerRenderer.hide(this);
        }

        /**
         * Hiding here as well as on key up and abort means the marker is removed however the hold
         * ends.
         */
        @Override
        protected void onTerminated() {
            TargetMarkerRenderer.hide(this);
        }
    }
}
