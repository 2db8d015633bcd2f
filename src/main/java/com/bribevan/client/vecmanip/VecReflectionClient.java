/*
 * Renders the client-side particles and sounds for the Vec Reflection skill. At client setup it
 * registers a handler with SkillEffects under the skill's id, and that handler branches on the
 * channel string. "pulse" draws a dust ring around the caster. "reflect" and "beam" both spawn a
 * wave and a sound at the position read from the data. "beam" also draws a reflected beam styled
 * by the skill id stored in the data, and unknown channels do nothing.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.RailgunEffects;
import com.bribevan.client.effect.RayEffect;
import com.bribevan.client.effect.RayEffects;
import com.bribevan.client.effect.WaveEffects;
import com.bribevan.client.meltdowner.MdRayStyles;
import com.bribevan.registry.ModSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * Client-side: Vec Reflection particle/sound response to the server-held effect.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VecReflectionClient {

    /**
     * The ring points are spaced evenly, so eight points sit 45 degrees apart.
     */
    private static final int PULSE_POINTS = 8;
    private static final double PULSE_RADIUS = 1.4;
    private static final DustParticleOptions PULSE_DUST =
            new DustParticleOptions(new Vector3f(0.8F, 0.88F, 1.0F), 0.45F);

    private VecReflectionClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // This registration is the only path by which effect is reached.
        SkillEffects.register(VecManip.VEC_REFLECTION.getId(), VecReflectionClient::effect);
    }

    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        Level level = caster.level();
        // "pulse" returns early because it needs no pos or dir data.
        if ("pulse".equals(channel)) {
            pulse(level, caster);
            return;
        }
        boolean reflect = "reflect".equals(channel);
        // Any channel other than pulse, reflect or beam returns before any data is read.
        if (!reflect && !"beam".equals(channel)) {
            return;
        }
        Vec3 pos = MagMovementSkill.readVec(data, "pos");
        Vec3 dir = MagMovementSkill.readVec(data, "dir");

        WaveEffects.spawn(pos, dir, caster.getRandom());
        level.playLocalSound(pos.x, pos.y, pos.z, ModSounds.VM_VEC_REFLECTION.get(),
                SoundSource.PLAYERS, 0.5F, 1.0F, false);

        if ("beam".equals(channel)) {
            beam(caster, dir, data);
        }
    }

    /** Reflected beam drawn from the caster's eyes along the given direction, styled by the reflected skill. */
    private static void beam(Player caster, Vec3 dir, CompoundTag data) {
        // Length is capped at 10, so a sent len of 25 draws a 10-block beam.
        double len = Math.min(data.getFloat("len"), 10.0);
        // A near-zero length or a degenerate direction draws no beam.
        if (len < 0.001 || dir.lengthSqr() < 1.0E-6) {
            return;
        }
        String skill = data.getString("skill");
        // The beam starts at the caster's eyes rather than at the stored pos, so only its
        // direction comes from the data.
        Vec3 start = caster.getEyePosition();
        // Skill ids other than railgun and meltdowner fall through and draw no beam.
        if (skill.equals(Electromaster.RAILGUN.getId().toString())) {
            RailgunEffects.spawnBeam(caster, start, dir, len);
        } else if (skill.equals(Meltdowner.MELTDOWNER.getId().toString())) {
            RayEffects.spawn(new RayEffect(MdRayStyles.LARGE, caster, start, dir, len));
        }
    }

    /**
     * Pulse: a light-blue dust ring around the caster, starting at a random angle.
     */
    private static void pulse(Level level, Player caster) {
        // Ring height is 35% of the bounding box, so a 1.8-tall box puts it 0.63 above the feet.
        double y = caster.getY() + caster.getBbHeight() * 0.35;
        double phase = caster.getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < PULSE_POINTS; i++) {
            // For example, i = 2 gives phase + π/2, a quarter turn from the first point.
            double a = phase + 2.0 * Math.PI * i / PULSE_POINTS;
            double x = caster.getX() + Math.cos(a) * PULSE_RADIUS;
            double z = caster.getZ() + Math.sin(a) * PULSE_RADIUS;
            // Each particle gets only a slight upward drift of 0.01 per tick.
            level.addParticle(PULSE_DUST, x, y, z, 0.0, 0.01, 0.0);
        }
    }
}
