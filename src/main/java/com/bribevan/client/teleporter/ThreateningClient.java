/*
 * Adds the client side of Threatening Teleport: at client setup it registers a trail effect and an
 * aiming-context factory under the skill's id. On "execute", effect plays a sound at the caster
 * and lays particles from just below the caster's eye to the received position. While the key is
 * held, AimContext hands TargetMarkerRenderer a marker function that ray-traces along the view to
 * the skill's range. The marker is hidden on key up, abort or termination.
 */
package com.bribevan.client.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.teleporter.ThreateningRules;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.TargetMarkerRenderer;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client side of Threatening Teleport: aim-marking the look ray target and the execution effect
 * (sound and particle trail).
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ThreateningClient {
    private static final double MAX_DISTANCE = 40.0;

    private ThreateningClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(Teleporter.THREATENING_TELEPORT.getId(), ThreateningClient::effect);
        ClientSkillContexts.registerFactory(Teleporter.THREATENING_TELEPORT.getId(), AimContext::new);
    }

    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"execute".equals(channel)) {
            return;
        }
        // Only the target comes from the data; the start point is rebuilt here from the caster's
        // current eye, 0.4 blocks lower.
        Vec3 to = ElectronBombSkill.readVec(data.getCompound("pos"));
        Vec3 from = caster.getEyePosition().subtract(0, 0.4, 0);
        // Targets more than MAX_DISTANCE from that start get neither sound nor particles.
        if (from.distanceTo(to) > MAX_DISTANCE) {
            return;
        }
        Level level = caster.level();
        // The sound plays before the length check, so a teleport of zero length is still heard.
        level.playLocalSound(caster.getX(), caster.getY(), caster.getZ(), ModSounds.TP.get(),
                SoundSource.PLAYERS, 0.4F, 1.0F, false);

        RandomSource random = caster.getRandom();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 0.001) {
            return;
        }
        Vec3 dir = delta.scale(1.0 / length);
        // Starting at d = 1 leaves the first block in front of the caster empty; steps fall
        // between 1 and 2 blocks, so a length of 6 gives between 3 and 6 particles.
        for (double d = 1; d <= length; d += 1 + random.nextDouble()) {
            Vec3 p = from.add(dir.scale(d));
            // The horizontal spread is ±0.02, narrower than the vertical drift of [-0.02, 0.05).
            level.addParticle(ModParticles.TP.get(), p.x, p.y, p.z,
                    (random.nextDouble() * 2 - 1) * 0.02,
                    -0.02 + random.nextDouble() * 0.07,
                    (random.nextDouble() * 2 - 1) * 0.02);
        }
    }

    /** Look-ray aiming: drives the shared world target marker. */
    private static final class AimContext extends ClientSkillContext {
        /**
         * Read at key down and used as the ray length for the whole hold.
         */
        private float exp;

        AimContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }
            exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            // The marker is registered under this context as its key; the hide(this) calls below
            // remove it with the same key.
            TargetMarkerRenderer.show(this, this::marker);
        }

        @Nullable
        private TargetMarkerRenderer.Marker marker(float partialTick) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null || isTerminated()) {
                return null;
            }
            ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (held.isEmpty() || (AbilityData.get(player).isNeedleOnly()
                    && !held.is(ModItems.NEEDLE.get()))) {
                return null;
            }
            Vec3 eye = player.getEyePosition(partialTick);
            // Both the eye and the view vector are interpolated by partialTick, so the ray follows
            // the camera between ticks.
            Vec3 end = eye.add(player.getViewVector(partialTick).scale(ThreateningRules.range(exp)));
            ElectronBombSkill.RayHit hit = ElectronBombSkill.traceRay(player, eye, end);
            // The hit entity may be absent; hit.end() gives the ray's end point either way.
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

        @Override
        protected void onTerminated() {
            TargetMarkerRenderer.hide(this);
        }
    }
}
