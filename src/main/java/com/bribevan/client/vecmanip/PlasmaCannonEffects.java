package com.bribevan.client.vecmanip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.vecmanip.PlasmaCannonRules;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side visuals for Vector Manipulation / Plasma Cannon, one plasma per
 * casting player:
 * <ul>
 *   <li>the plasma body: a cloud of camera-facing glow orbs circling the
 *       plasma position, fading in over the charge and out after a stop;</li>
 *   <li>the tornado: horizontal rings stacked from the ground up to the
 *       plasma, fading in from spawn and out after fire or stop.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class PlasmaCannonEffects {

    /** Safety timeout in ticks so an orphaned plasma is dropped. */
    private static final int MAX_LIFE = 2400;
    /** Body fade-out ticks after a stop. */
    private static final int BODY_FADE_OUT = 20;
    /** Tornado fade-in ticks from spawn. */
    private static final int TORNADO_FADE_IN = 20;
    /** Tornado fade-out ticks after fire or stop. */
    private static final int TORNADO_FADE_OUT = 30;
    /** Peak tornado opacity. */
    private static final float TORNADO_ALPHA = 0.18f;
    /** Ring radius at the ground and at the plasma: the rings widen upward. */
    private static final double TORNADO_BASE_RADIUS = 2.0;
    private static final double TORNADO_TOP_RADIUS = 3.5;
    /** Ground search depth below the plasma; also the drop used when the
     *  raycast hits nothing. */
    private static final double TORNADO_MAX_DROP = 20.0;
    /** Quads per ring. */
    private static final int TORNADO_SEGMENTS = 16;
    /** Vertical spacing between ring layers. */
    private static final double RING_SPACING = 0.9;
    /** Rings whose wall passes closer to the camera than this are skipped. */
    private static final double RING_CAMERA_GAP = 1.5;
    /** Orbs are hidden within HALO_NEAR (plus their size) of the camera and
     *  fade in over HALO_FADE_RANGE beyond it. */
    private static final double HALO_NEAR = 2.5;
    private static final double HALO_FADE_RANGE = 4.0;
    /** Peak opacity of the orb body. */
    private static final float BODY_ALPHA = 0.55f;
    /** Number of big and small orbs. */
    private static final int BIG = 4;
    private static final int SMALL = 5;

    /**
     * Keyed by the caster's entity id, so each caster has at most one plasma and a new "start"
     * replaces the entry.
     */
    private static final Map<Integer, Plasma> PLASMAS = new HashMap<>();

    private PlasmaCannonEffects() {
    }

    /** One glow orb circling its offset from the plasma centre at its own speed. */
    private record Orb(double size, double amplitude, double speed, double phase,
                       Vec3 center, Vec3 axisA, Vec3 axisB) {
    }

    private static final class Plasma {
        final Player caster;
        final int contextId;
        final int chargeTicks;
        final EntityLoopSound sound;
        final Orb[] orbs;
        /** Ground Y below the spawn position: the tornado's base level. */
        final double groundY;
        Vec3 pos;
        Vec3 prevPos;
        /** Flight target from the server ("fire"); null when not flying. */
        Vec3 dest;
        int age;
        /** Age at fire and at stop, or -1 if that hasn't happened. */
        int firedAt = -1;
        int stoppedAt = -1;

        Plasma(Player caster, int contextId, Vec3 pos, int chargeTicks) {
            this.caster = caster;
            this.contextId = contextId;
            this.pos = pos;
            this.prevPos = pos;
            // At least 1 so bodyAlpha never divides by zero; a charge of 0 gives full opacity
            // after one tick.
            this.chargeTicks = Math.max(1, chargeTicks);
            this.orbs = makeOrbs(caster.getRandom());
            this.groundY = groundBelow(caster, pos);
            this.sound = new EntityLoopSound(ModSounds.VM_PLASMA_CANNON.get(),
                    SoundSource.PLAYERS, caster, 0.45f);
            Minecraft.getInstance().getSoundManager().play(sound);
        }

        /** Fades in over chargeTicks and out after a stop. */
        float bodyAlpha(float partial) {
            float t = age + partial;
            // Example: chargeTicks 40, age 10, partial 0.5 gives in = 10.5 / 40 ≈ 0.26, so the
            // body is at about 0.14 opacity.
            float in = Math.min(1f, t / chargeTicks);
            if (stoppedAt >= 0) {
                // Example: stopped at age 100, drawn at t = 110 gives fade = 1 - 10/20 = 0.5.
                float fade = Math.max(0f, 1f - (t - stoppedAt) / (float) BODY_FADE_OUT);
                return BODY_ALPHA * in * fade;
            }
            return BODY_ALPHA * in;
        }

        /** Fades in from spawn and out after fire or stop. */
        float tornadoAlpha(float partial) {
            float t = age + partial;
            float in = Math.min(1f, t / (float) TORNADO_FADE_IN);
            // Fire takes precedence, so a stop after firing does not restart the tornado fade-out.
            int end = firedAt >= 0 ? firedAt : stoppedAt;
            if (end >= 0) {
                float fade = Math.max(0f, 1f - (t - end) / (float) TORNADO_FADE_OUT);
                return TORNADO_ALPHA * in * fade;
            }
            return TORNADO_ALPHA * in;
        }

        /**
         * Only the first call records the stop age and ends the sound, so repeated stops are
         * harmless.
         */
        void stop() {
            if (stoppedAt < 0) {
                stoppedAt = age;
                sound.finish();
            }
        }
    }

    private static Orb[] makeOrbs(RandomSource random) {
        Orb[] orbs = new Orb[BIG + SMALL];
        for (int i = 0; i < orbs.length; i++) {
            boolean big = i < BIG;
            // Small orbs are placed up to twice as far from the centre as big ones.
            double spread = big ? 1.5 : 3.0;
            Vec3 center = new Vec3(
                    Mth.nextDouble(random, -spread, spread),
                    Mth.nextDouble(random, -spread, spread),
                    Mth.nextDouble(random, -spread, spread)).scale(0.5);
            // Plane of the circular offset: a random axis plus a perpendicular one.
            Vec3 a = randomUnit(random);
            // The cross product of two random directions is near zero when they are almost
            // parallel; world up is the fallback second vector.
            Vec3 b = a.cross(randomUnit(random));
            if (b.lengthSqr() < 1e-4) b = a.cross(new Vec3(0, 1, 0));
            b = b.normalize();
            double size = big ? Mth.nextDouble(random, 2.0, 3.0) : Mth.nextDouble(random, 0.4, 0.8);
            // Big orbs swing 0.7 to 1.0 from their centre, small ones 1.4 to 2.0.
            double amplitude = Mth.nextDouble(random, 1.4, 2.0) * (big ? 0.5 : 1.0);
            double speed = Mth.nextDouble(random, 0.5, 0.7);
            orbs[i] = new Orb(size, amplitude, speed,
                    random.nextDouble() * Math.PI * 2, center, a, b);
        }
        return orbs;
    }

    private static Vec3 randomUnit(RandomSource random) {
        // Gaussian components give an evenly spread direction; a near-zero vector falls back to +X
        // so normalize never sees zero length.
        Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
        return v.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : v.normalize();
    }

    private static double groundBelow(Player caster, Vec3 pos) {
        BlockHitResult hit = caster.level().clip(new ClipContext(pos,
                pos.subtract(0, TORNADO_MAX_DROP, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        // If nothing is hit within the search depth, the base sits a full 20 blocks below the
        // plasma.
        return hit.getType() == HitResult.Type.MISS
                ? pos.y - TORNADO_MAX_DROP : hit.getLocation().y;
    }

    static void handle(Player caster, int contextId, String channel, CompoundTag data) {
        // Looked up before checking the channel so that "start" can stop the previous plasma.
        Plasma plasma = PLASMAS.get(caster.getId());
        if ("start".equals(channel)) {
            // A leftover from a previous context ends visually first.
            if (plasma != null) {
                plasma.stop();
            }
            // This replaces the stopped entry, which is no longer ticked or drawn. Only its sound
            // was ended.
            PLASMAS.put(caster.getId(), new Plasma(caster, contextId,
                    ElectronBombSkill.readVec(data.getCompound("pos")),
                    data.getInt("charge")));
            return;
        }
        // Messages from any other context id are ignored, so late packets from an earlier cast
        // cannot move the current plasma.
        if (plasma == null || plasma.contextId != contextId) {
            return;
        }
        switch (channel) {
            case "fire" -> {
                plasma.firedAt = plasma.age;
                // Launch position and target both come from the server.
                plasma.pos = ElectronBombSkill.readVec(data.getCompound("pos"));
                // Setting prevPos as well keeps the body from being interpolated from the charge
                // position to the launch point.
                plasma.prevPos = plasma.pos;
                plasma.dest = ElectronBombSkill.readVec(data.getCompound("dest"));
            }
            // Only pos changes; prevPos keeps the value set at tick start, so rendering blends
            // from there to the synced position.
            case "sync" -> plasma.pos = ElectronBombSkill.readVec(data.getCompound("pos"));
            case "explode" -> {
                // Pin the visuals at the blast point.
                plasma.pos = ElectronBombSkill.readVec(data.getCompound("pos"));
                plasma.prevPos = plasma.pos;
                plasma.dest = null;
                plasma.stop();
            }
            case "stop" -> {
                plasma.dest = null;
                plasma.stop();
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing ages while paused, so fades hold their current opacity.
        if (PLASMAS.isEmpty() || mc.isPaused()) {
            return;
        }
        Iterator<Plasma> it = PLASMAS.values().iterator();
        while (it.hasNext()) {
            Plasma plasma = it.next();
            plasma.age++;
            // Captured before this tick's movement so rendering can interpolate prevPos to pos
            // over the tick.
            plasma.prevPos = plasma.pos;
            // A level change or 2400 ticks (two minutes at 20 ticks per second) removes the plasma
            // at once, without a fade.
            if (plasma.caster.level() != mc.level || plasma.age > MAX_LIFE) {
                plasma.stop();
                it.remove();
                continue;
            }
            if (plasma.stoppedAt >= 0) {
                // Kept for max(20, 30) = 30 ticks after the stop so both body and tornado fades
                // reach zero before removal.
                if (plasma.age - plasma.stoppedAt > Math.max(BODY_FADE_OUT, TORNADO_FADE_OUT)) {
                    it.remove();
                }
                continue;
            }
            // Step toward the destination with the shared PlasmaCannonRules step;
            // without a destination the plasma holds its position.
            if (plasma.dest != null) {
                double[] next = PlasmaCannonRules.step(
                        new double[] {plasma.pos.x, plasma.pos.y, plasma.pos.z},
                        new double[] {plasma.dest.x, plasma.dest.y, plasma.dest.z});
                plasma.pos = new Vec3(next[0], next[1], next[2]);
            }
        }
    }

    // ---- rendering --------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage draws, so the effects are not emitted once per render stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || PLASMAS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Tornado rings, drawn in their own batch.
        VertexConsumer rings = buffers.getBuffer(TornadoRenderType.TORNADO);
        boolean drewRings = false;
        for (Plasma plasma : PLASMAS.values()) {
            float alpha = plasma.tornadoAlpha(partial);
            // Nearly invisible plasmas are skipped so they add no vertices.
            if (alpha > 0.005f) {
                drawTornado(rings, pose, plasma, cam, plasma.age + partial, alpha);
                drewRings = true;
            }
        }
        // The ring batch is flushed before the glow buffer is requested, so the tornado is drawn
        // first and the bodies over it.
        if (drewRings) {
            buffers.endBatch(TornadoRenderType.TORNADO);
        }

        // Plasma bodies: camera-facing glow quads.
        VertexConsumer glow = buffers.getBuffer(TornadoRenderType.PLASMA_GLOW);
        boolean drewGlow = false;
        // The camera's left vector is negated to get right; together with up it spans the
        // billboard plane.
        Vec3 right = new Vec3(camera.getLeftVector()).scale(-1);
        Vec3 up = new Vec3(camera.getUpVector());
        for (Plasma plasma : PLASMAS.values()) {
            float alpha = plasma.bodyAlpha(partial);
            if (alpha > 0.005f) {
                drawBody(glow, pose, plasma, cam, right, up, partial, alpha);
                drewGlow = true;
            }
        }
        if (drewGlow) {
            buffers.endBatch(TornadoRenderType.PLASMA_GLOW);
        }
    }

    /** The plasma body: glow orbs circling the interpolated plasma position. */
    private static void drawBody(VertexConsumer consumer, PoseStack.Pose pose, Plasma plasma,
                                 Vec3 cam, Vec3 right, Vec3 up, float partial, float alpha) {
        Vec3 center = plasma.prevPos.lerp(plasma.pos, partial);
        // Age is in ticks, so dividing by 20 makes orb speed radians per second. At 0.6 an orbit
        // takes about 10.5 s.
        double seconds = (plasma.age + partial) / 20.0;
        for (int i = 0; i < plasma.orbs.length; i++) {
            Orb orb = plasma.orbs[i];
            double angle = orb.phase() + seconds * orb.speed();
            Vec3 at = center.add(orb.center())
                    .add(orb.axisA().scale(Math.cos(angle) * orb.amplitude()))
                    .add(orb.axisB().scale(Math.sin(angle) * orb.amplitude()));
            // Hide orbs near the camera and fade them in over HALO_FADE_RANGE.
            double dist = at.distanceTo(cam);
            // Example: a big orb of size 2 is hidden within 4.5 blocks of the camera and reaches
            // full opacity at 8.5.
            float near = (float) Mth.clamp((dist - HALO_NEAR - orb.size()) / HALO_FADE_RANGE,
                    0, 1);
            // Small orbs top out at 80% of the body opacity.
            float a = alpha * near * (i < BIG ? 1.0f : 0.8f);
            if (a <= 0.005f) {
                continue;
            }
            // Big orbs blue-white, small ones violet.
            int r = i < BIG ? 200 : 220, g = i < BIG ? 225 : 180, b = 255;
            int ia = Mth.clamp((int) (a * 255f), 0, 255);
            double half = orb.size() * 0.5;
            // Vertices are given relative to the camera, which keeps float precision far from the
            // world origin.
            Vec3 c = at.subtract(cam);
            Vec3 rr = right.scale(half);
            Vec3 uu = up.scale(half);
            // Corners run +right-up, +right+up, -right+up, -right-up, each paired with the
            // matching texture corner.
            glowVertex(consumer, pose, c.add(rr).subtract(uu), r, g, b, ia, 1, 1);
            glowVertex(consumer, pose, c.add(rr).add(uu), r, g, b, ia, 1, 0);
            glowVertex(consumer, pose, c.subtract(rr).add(uu), r, g, b, ia, 0, 0);
            glowVertex(consumer, pose, c.subtract(rr).subtract(uu), r, g, b, ia, 0, 1);
        }
    }

    /** The tornado: spinning horizontal rings stacked from the ground up to the
     *  plasma, widening upward; rings whose wall is near the camera are skipped. */
    private static void drawTornado(VertexConsumer consumer, PoseStack.Pose pose, Plasma plasma,
                                    Vec3 cam, float time, float alpha) {
        Vec3 top = plasma.pos;
        double height = top.y - plasma.groundY;
        // A column under one block high gets no tornado.
        if (height < 1.0) {
            return;
        }
        // At least two rings. Example: height 9 gives 10 rings. f stops at (layers-1)/layers, so
        // no ring sits exactly at the plasma.
        int layers = Math.max(2, (int) (height / RING_SPACING));
        for (int n = 0; n < layers; n++) {
            // f: fraction up the column (0 at the ground, towards 1 at the plasma).
            double f = (double) n / layers;
            double y = plasma.groundY + height * f;
            // Example: halfway up (f = 0.5) the radius is 2.75.
            double r = Mth.lerp(f, TORNADO_BASE_RADIUS, TORNADO_TOP_RADIUS);
            // Sway grows toward the top.
            double sway = 0.25 * f;
            double drift = Math.sin(time * 0.12 + n * 0.6) * sway;
            double inward = Math.cos(time * 0.10 + n * 0.5) * sway;
            Vec3 c = new Vec3(top.x + drift, y, top.z + inward);
            // Distance from the camera to the ring's wall, not to its centre.
            double ax = cam.x - c.x, az = cam.z - c.z;
            double horizontal = Math.hypot(ax, az);
            // Distance in the vertical plane through the camera and the ring's axis. Skipping
            // close rings keeps the camera from sitting inside a ring wall.
            if (Math.hypot(horizontal - r, cam.y - y) < RING_CAMERA_GAP) {
                continue;
            }
            double height2 = 0.63;
            // Higher rings spin slower: 0.30 rad per tick at n = 0 and 0.20 at n = 10. The
            // per-tick rate reaches zero at n = 30.
            double spin = time * (0.30 - 0.01 * n) + n * 0.9;
            // Opacity ranges from 60% of alpha at the bottom ring up to nearly 100% near the top.
            int ga = Mth.clamp((int) (alpha * (0.6f + 0.4f * (float) f) * 255f), 0, 255);
            float v = (float) (spin * 0.05 % 1.0); // texture scrolls with spin
            int segments = TORNADO_SEGMENTS;
            Vec3 c0 = c.subtract(cam);
            // Ring plane horizontal, thickness vertical, slightly flared at the top edge.
            Vec3 c1 = c0.add(0, height2, 0);
            for (int s = 0; s < segments; s++) {
                double t0 = spin + Math.PI * 2 * s / segments;
                double t1 = spin + Math.PI * 2 * (s + 1) / segments;
                Vec3 d0 = new Vec3(Math.cos(t0), 0, Math.sin(t0)).scale(r);
                Vec3 d1 = new Vec3(Math.cos(t1), 0, Math.sin(t1)).scale(r);
                float uA = s / (float) segments, uB = (s + 1) / (float) segments;
                ringVertex(consumer, pose, c0.add(d0), ga, uA, v);
                ringVertex(consumer, pose, c0.add(d1), ga, uB, v);
                // The top edge is pushed out 8% for the flare and samples half a texture height
                // further along v.
                ringVertex(consumer, pose, c1.add(d1.scale(1.08)), ga, uB, v + 0.5f);
                ringVertex(consumer, pose, c1.add(d0.scale(1.08)), ga, uA, v + 0.5f);
            }
        }
    }

    /** Full-bright white ring vertex. */
    private static void ringVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 p,
                                   int alpha, float u, float v) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** Full-bright billboard corner. */
    private static void glowVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 p,
                                   int r, int g, int b, int alpha, float u, float v) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each plasma's sound is ended before the map is cleared, so no loop outlives the
        // connection.
        PLASMAS.values().forEach(Plasma::stop);
        PLASMAS.clear();
    }
}
