/*
 * Keeps at most one live mining beam per caster entity id in BEAMS. A "start" payload creates the
 * beam, and it ends on "stop", on the safety tick limit, on the caster's removal, on a level
 * change, or on logout. Each beam is a RayEffect handed to RayEffects, and it recomputes its
 * geometry from the caster's current eye and look by tracing through MineRaySkill. "target"
 * payloads set the block that gets impact dust each tick, and "break" payloads add a one-off
 * burst. Any block position from the network further than the variant's range plus 2 from the eye
 * is dropped.
 */
package com.bribevan.client.meltdowner;

import com.bribevan.ability.meltdowner.MineRayRules;
import com.bribevan.ability.meltdowner.MineRaySkill;
import com.bribevan.client.effect.RayEffect;
import com.bribevan.client.effect.RayEffects;
import com.bribevan.client.effect.RayStyle;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.random.RandomGenerator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** mine_ray_*: a continuous beam with a loop sound, plus mining particles on the
 *  server-reported target block and a burst when a block breaks. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MineRayEffects {

    /**
     * Startup chirp volume; the loop sound that follows is quieter.
     */
    private static final float STARTUP_VOLUME = 0.4f;
    private static final float LOOP_VOLUME = 0.3f;
    /**
     * Beam-body sparkles only appear within the first 10 blocks, or within the variant's range if
     * that is shorter.
     */
    private static final double RAY_PARTICLE_SPREAD = 10.0;
    /** Impact dust per tick on the anchored block. */
    private static final int TARGET_PARTICLES = 3;
    /** Extra pop when a block actually breaks. */
    private static final int BREAK_PARTICLES = 10;
    /** Hard cap so a lost stop packet can't keep a beam alive forever. */
    private static final int SAFETY_TICKS = 20 * 300;

    /** At most one beam per caster. */
    private static final Map<Integer, Beam> BEAMS = new HashMap<>();

    private MineRayEffects() {}

    public static void handle(Player caster, int contextId, String channel, MineRayRules.Variant variant, CompoundTag data) {
        switch (channel) {
            case "start" -> start(caster, contextId, variant);
            // The context id must match, so a target packet from an earlier cast cannot move the
            // current beam; an out-of-range target becomes null, which clears the dust.
            case "target" -> {
                Beam beam = BEAMS.get(caster.getId());
                if (beam != null && beam.contextId == contextId) {
                    beam.target = validPos(caster, variant, MineRaySkill.readPos(data));
                }
            }
            // Break bursts don't need a live beam and only require the position check to pass.
            case "break" -> {
                BlockPos pos = validPos(caster, variant, MineRaySkill.readPos(data));
                if (pos != null) burst(caster, pos, particle(variant), BREAK_PARTICLES);
            }
            case "stop" -> stop(caster, contextId);
        }
    }

    /** Targets come from the network: drop anything beyond what a live beam could reach. */
    @Nullable
    private static BlockPos validPos(Player caster, MineRayRules.Variant variant, @Nullable BlockPos pos) {
        // For example, with a range of 20, a block whose centre is up to 22 blocks from the eye is
        // accepted.
        return pos != null && Vec3.atCenterOf(pos).distanceTo(caster.getEyePosition()) <= variant.range + 2.0 ? pos : null;
    }

    private static void start(Player caster, int contextId, MineRayRules.Variant variant) {
        // A negative context id skips the id check, so any existing beam for this caster is
        // finished and its loop stopped before the new one starts.
        stop(caster, -1);
        EntityLoopSound loop = new EntityLoopSound(ModSounds.MINE_LOOP.get(),
                SoundSource.PLAYERS, caster, LOOP_VOLUME);
        // The beam owns this loop sound, and Beam.finish calls loop.finish on it.
        Minecraft.getInstance().getSoundManager().play(loop);
        caster.level().playLocalSound(caster.getX(), caster.getY(), caster.getZ(),
                startupSound(variant), SoundSource.PLAYERS, STARTUP_VOLUME, 1.0f, false);
        Beam beam = new Beam(caster, contextId, variant, loop);
        BEAMS.put(caster.getId(), beam);
        // Handing the beam to RayEffects is what makes it tick and render.
        RayEffects.spawn(beam);
    }

    private static void stop(Player caster, int contextId) {
        Beam beam = BEAMS.get(caster.getId());
        // Because && binds tighter than ||, a negative contextId stops whatever beam exists, while
        // a non-negative one must match the beam's own id.
        if (beam == null || contextId >= 0 && beam.contextId != contextId) return;
        BEAMS.remove(caster.getId());
        beam.finish();
    }

    private static SoundEvent startupSound(MineRayRules.Variant variant) {
        return switch (variant) {
            case BASIC -> ModSounds.MINE_BASIC_STARTUP.get();
            case EXPERT -> ModSounds.MINE_EXPERT_STARTUP.get();
            case LUCK -> ModSounds.MINE_LUCK_STARTUP.get();
        };
    }

    private static RayStyle styleOf(MineRayRules.Variant variant) {
        return switch (variant) {
            case BASIC -> MdRayStyles.MINE_BASIC;
            case EXPERT -> MdRayStyles.MINE_EXPERT;
            case LUCK -> MdRayStyles.MINE_LUCK;
        };
    }

    /** The luck variant has its own particle; the others share the default one. */
    private static SimpleParticleType particle(MineRayRules.Variant variant) {
        return variant == MineRayRules.Variant.LUCK ? ModParticles.MD_LUCK.get() : ModParticles.MD.get();
    }

    /** Scatters particles in and slightly around the given block. */
    private static void burst(Player caster, BlockPos pos, SimpleParticleType type, int count) {
        RandomSource random = caster.getRandom();
        for (int i = 0; i < count; i++) {
            // Each coordinate spans the block widened by 0.2 on each side; for example, a block at
            // x=10 gives x values in [9.8, 11.2).
            double x = pos.getX() - 0.2 + random.nextDouble() * 1.4;
            double y = pos.getY() - 0.2 + random.nextDouble() * 1.4;
            double z = pos.getZ() - 0.2 + random.nextDouble() * 1.4;
            // Velocities are random up to 0.06 per axis, with the vertical one nudged down by
            // 0.01.
            caster.level().addParticle(type, x, y, z,
                    (random.nextDouble() * 2 - 1) * 0.06,
                    (random.nextDouble() * 2 - 1) * 0.06 - 0.01,
                    (random.nextDouble() * 2 - 1) * 0.06);
        }
    }

    // ===== the beam =================================================================

    private static final class Beam extends RayEffect {
        final Player caster;
        final int contextId;
        final MineRayRules.Variant variant;
        final EntityLoopSound loop;
        /** Server-reported target block, null when none. */
        @Nullable BlockPos target;
        /**
         * Once this is set, tick returns false on every later call.
         */
        boolean finished;
        /**
         * Counts ticks toward SAFETY_TICKS, which is 6000.
         */
        int ticks;
        // Frame cache: the trace is only redone when the partial tick or age changes.
        private float cachedPartial = Float.NaN;
        private int cachedAge = -1;
        @Nullable private Frame cached;

        Beam(Player caster, int contextId, MineRayRules.Variant variant, EntityLoopSound loop) {
            super(MineRayEffects.styleOf(variant), caster, caster.getEyePosition(),
                    caster.getViewVector(1), variant.range);
            this.caster = caster;
            this.contextId = contextId;
            this.variant = variant;
            this.loop = loop;
        }

        void finish() {
            finished = true;
            loop.finish();
        }

        @Override
        public boolean tick(RandomGenerator rand) {
            // remove(key, this) deletes the map entry only while it still points at this beam, so
            // a newer beam for the same caster stays registered.
            if (!finished && (caster.isRemoved() || ++ticks > SAFETY_TICKS)) {
                MineRayEffects.BEAMS.remove(caster.getId(), this);
                finish();
            }
            if (finished) return false;
            RandomSource random = caster.getRandom();
            SimpleParticleType type = MineRayEffects.particle(variant);
            // Occasional sparkle along the beam body.
            float chance = variant == MineRayRules.Variant.BASIC ? 0.5f : 0.6f;
            // Basic beams sparkle on about half of their ticks, and the other variants on 60%.
            if (random.nextFloat() < chance) {
                Vec3 p = caster.getEyePosition().add(caster.getViewVector(1)
                        .scale(random.nextDouble() * Math.min(RAY_PARTICLE_SPREAD, variant.range)));
                caster.level().addParticle(type, p.x, p.y, p.z,
                        (random.nextDouble() * 2 - 1) * 0.03,
                        (random.nextDouble() * 2 - 1) * 0.03,
                        (random.nextDouble() * 2 - 1) * 0.03);
            }
            // While the server reports a target, three dust particles land on that block every
            // tick.
            if (target != null) burst(caster, target, type, TARGET_PARTICLES);
            return super.tick(rand);
        }

        @Override
        protected Frame frame(float partialTick) {
            // The cache starts at NaN, and NaN never equals anything, so the first frame always
            // traces.
            if (cached != null && cachedPartial == partialTick && cachedAge == age()) {
                return cached;
            }
            Vec3 eye = caster.getEyePosition(partialTick);
            Vec3 look = caster.getViewVector(partialTick);
            // With no hit, the beam ends at full range along the look vector.
            BlockHitResult hit = MineRaySkill.trace(caster.level(), eye, look, variant.range, null);
            Vec3 end = hit != null ? hit.getLocation() : eye.add(look.scale(variant.range));
            // The beam starts at the caster's hand rather than the eye.
            Vec3[] axes = axes(look);
            Vec3 start = eye.add(handOffset(caster, look, axes[0], axes[1]));
            Vec3 delta = end.subtract(start);
            double length = delta.length();
            // When the hand point coincides with the end, the look vector is used with zero length
            // to avoid a zero direction.
            cached = length < 0.001 ? Frame.of(start, look, 0.0) : Frame.of(start, delta, length);
            cachedPartial = partialTick;
            cachedAge = age();
            return cached;
        }
    }

    // ===== lifecycle ================================================================

    /** Ends beams whose caster is no longer in the client's current level. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Nothing is checked while the game is paused, so beams are not ended during a pause.
        if (mc.isPaused() || BEAMS.isEmpty()) return;
        Iterator<Beam> it = BEAMS.values().iterator();
        while (it.hasNext()) {
            Beam beam = it.next();
            // A caster left in another level, or a client level that is now null, ends the beam.
            if (beam.caster.level() != mc.level) {
                beam.finish();
                // Removing through the iterator avoids modifying the map while it is being
                // iterated.
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Every beam's loop sound is finished before the map is emptied, so no loop outlives the
        // session.
        BEAMS.values().forEach(Beam::finish);
        BEAMS.clear();
    }
}
