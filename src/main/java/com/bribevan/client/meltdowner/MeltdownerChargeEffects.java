package com.bribevan.client.meltdowner;

import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The MD charge sound and particles around a charging caster, plus the short-lived particle
 * streams along fired rays.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MeltdownerChargeEffects {
    private static final float CHARGE_VOLUME = 0.7f;
    /** Upper bound on a charge's life if no stop arrives. */
    private static final int SAFETY_TICKS = 140;

    /** Lifetime of a ray particle emitter, in ticks. */
    private static final int RAY_LIFE = 50;
    /** Chance per tick that a ray emitter spawns a particle. */
    private static final float RAY_PARTICLE_CHANCE = 0.8f;
    /** Maximum distance along the ray at which particles spawn. */
    private static final double RAY_PARTICLE_SPREAD = 10.0;

    /**
     * Holds the sound so a stop, a timeout or a level change can finish it.
     */
    private static final class Charge {
        final Player caster;
        final EntityLoopSound sound;
        int age;

        Charge(Player caster, EntityLoopSound sound) {
            this.caster = caster;
            this.sound = sound;
        }

        /** @return false once cancelled (caster removed, or the safety ceiling). */
        boolean tick() {
            // Ends after 140 ticks, 7 seconds at 20 ticks per second, if no stop arrives; the
            // caller then finishes the sound.
            if (caster.isRemoved() || ++age > SAFETY_TICKS) {
                return false;
            }
            RandomSource r = caster.getRandom();
            // Emits 2–3 particles per tick on a ring 0.7–1.0 blocks wide, from eye height down to
            // 1.2 blocks below.
            int count = 2 + r.nextInt(2);
            // particles on a ring around the eyes, at or below eye height
            Vec3 hand = caster.getEyePosition();
            for (int i = 0; i < count; i++) {
                double radius = 0.7 + r.nextDouble() * 0.3;
                double angle = r.nextDouble() * Math.PI * 2;
                double dy = -1.2 * r.nextDouble();
                caster.level().addParticle(ModParticles.MD.get(),
                        hand.x + Math.cos(angle) * radius, hand.y + dy, hand.z + Math.sin(angle) * radius,
                        (r.nextDouble() * 2 - 1) * 0.03,
                        0.01 + r.nextDouble() * 0.04,
                        (r.nextDouble() * 2 - 1) * 0.03);
            }
            return true;
        }
    }

    /** Spawns particles at random points along a ray for a short time. */
    private static final class RayEmitter {
        final Level level;
        final Vec3 origin, dir;
        final double spread;
        int age;

        RayEmitter(Level level, Vec3 origin, Vec3 dir, double spread) {
            this.level = level;
            this.origin = origin;
            this.dir = dir;
            this.spread = spread;
        }

        boolean tick() {
            // Runs for 50 ticks; at a 0.8 chance per tick, that is about 40 particles per ray.
            if (++age > RAY_LIFE) {
                return false;
            }
            RandomSource r = level.getRandom();
            if (r.nextFloat() < RAY_PARTICLE_CHANCE) {
                // dir is normalized in rayParticles, so spread is measured in blocks.
                Vec3 p = origin.add(dir.scale(r.nextDouble() * spread));
                level.addParticle(ModParticles.MD.get(), p.x, p.y, p.z,
                        (r.nextDouble() * 2 - 1) * 0.03,
                        (r.nextDouble() * 2 - 1) * 0.03,
                        (r.nextDouble() * 2 - 1) * 0.03);
            }
            return true;
        }
    }

    /**
     * One charge per entity id.
     */
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();
    /**
     * Not keyed, so one caster can have several streams at once.
     */
    private static final List<RayEmitter> RAYS = new ArrayList<>();

    private MeltdownerChargeEffects() {
    }

    public static void start(Player caster) {
        // Finishes the old loop before put() replaces the entry; otherwise the old sound would
        // keep playing with nothing left to stop it.
        stop(caster); // a recast replaces the old loop
        EntityLoopSound sound = new EntityLoopSound(ModSounds.MD_CHARGE.get(), SoundSource.PLAYERS,
                caster, CHARGE_VOLUME, false);
        Minecraft.getInstance().getSoundManager().play(sound);
        CHARGES.put(caster.getId(), new Charge(caster, sound));
    }

    public static void stop(Player caster) {
        // Stopping a caster with no active charge does nothing.
        Charge active = CHARGES.remove(caster.getId());
        if (active != null) {
            active.sound.finish();
        }
    }

    /** Starts a particle stream along a fired ray, over at most {@link #RAY_PARTICLE_SPREAD} blocks. */
    public static void rayParticles(Level level, Vec3 origin, Vec3 dir, double rayDistance) {
        // A 25-block ray spreads over 10 blocks; a 4-block ray spreads over 4.
        RAYS.add(new RayEmitter(level, origin, dir.normalize(), Math.min(rayDistance, RAY_PARTICLE_SPREAD)));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        Iterator<Charge> it = CHARGES.values().iterator();
        while (it.hasNext()) {
            Charge charge = it.next();
            // Removing a charge without finish() would leave its loop playing.
            if (charge.caster.level() != mc.level || !charge.tick()) {
                charge.sound.finish();
                it.remove();
            }
        }
        // Streams from a level the client has left are dropped.
        RAYS.removeIf(r -> r.level != mc.level || !r.tick());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        for (Charge charge : CHARGES.values()) {
            charge.sound.finish(); // stop the loops before the world goes away
        }
        CHARGES.clear();
        RAYS.clear();
    }
}
