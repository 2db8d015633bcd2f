/*
 * Keeps a capped, shared list of wave rings on the client. `spawn` turns a direction into a
 * slightly jittered axis and a few delayed rings. The client tick ages each wave and drops it
 * after LIFE ticks. The AFTER_PARTICLES render pass draws every ring inside its own time window as
 * a camera-relative textured quad. Ring visibility is timed in ticks, while size and forward drift
 * follow the wave's interpolated age.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side wave rings: textured quads lying across the wave's
 * direction, each shown for a few ticks after a per-ring delay while
 * drifting forward and growing.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class WaveEffects {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/effect/glow_circle.png");
    /** Ticks a wave lives before it is removed. */
    private static final int LIFE = 15;
    /** Peak ring opacity. */
    private static final float ALPHA = 0.7F;
    /**
     * Once 32 waves are alive, spawn silently discards new ones; waves only leave through the tick
     * handler or on logout.
     */
    private static final int MAX_WAVES = 32;

    /**
     * Written by spawn, aged and pruned by the tick handler, read by the render handler, and
     * emptied on logout.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    private WaveEffects() {}

    /** One ring: its offset along the axis, life, start delay and size. */
    private record Ring(double offset, int life, int delay, float size) {}

    private static final class Wave {
        final Vec3 origin;
        final Vec3 forward;
        final Vec3 right;
        final Vec3 up;
        final List<Ring> rings;
        int age;

        Wave(Vec3 origin, Vec3 forward, List<Ring> rings) {
            this.origin = origin;
            this.forward = forward;
            // The quad's basis must be perpendicular to forward; for a nearly vertical forward the
            // cross product with world-up vanishes, so +X is used instead to avoid normalizing a
            // zero vector.
            Vec3 right = forward.cross(new Vec3(0, 1, 0));
            if (right.lengthSqr() < 1.0E-6) {
                right = new Vec3(1, 0, 0);
            }
            this.right = right.normalize();
            this.up = this.right.cross(forward).normalize();
            this.rings = rings;
        }
    }

    /**
     * Spawns a wave at {@code origin} travelling along {@code direction},
     * with a little yaw/pitch dispersion drawn from {@code random}.
     */
    public static void spawn(Vec3 origin, Vec3 direction, RandomSource random) {
        // A zero-length direction cannot be normalized, so such a wave is skipped.
        if (WAVES.size() >= MAX_WAVES || direction.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 dir = direction.normalize();
        // atan2(-x, z) and asin(-y) invert the forward formula below, so with no jitter forward
        // equals dir; the jitter adds up to 20 degrees of yaw and 10 of pitch.
        float yaw = (float) Math.atan2(-dir.x, dir.z) + Mth.nextFloat(random, -20, 20) * Mth.DEG_TO_RAD;
        float pitch = (float) Math.asin(Mth.clamp(-dir.y, -1.0, 1.0))
                + Mth.nextFloat(random, -10, 10) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(
                -Mth.sin(yaw) * Mth.cos(pitch),
                -Mth.sin(pitch),
                Mth.cos(yaw) * Mth.cos(pitch));

        List<Ring> rings = new ArrayList<>();
        // Two or three rings per wave.
        int ringCount = 2 + random.nextInt(2);
        // Rings are spaced out along the axis and start two ticks apart.
        double offset = 0;
        for (int i = 0; i < ringCount; i++) {
            // Delays are 0, 2 and 4 ticks with lives of 8 to 11, so a third ring with life 11 ends
            // at age 15, exactly LIFE.
            rings.add(new Ring(offset, 8 + random.nextInt(4),
                    2 * i, Mth.nextFloat(random, 0.8F, 1.2F)));
            offset += Mth.nextDouble(random, 1.2, 1.8);
        }
        WAVES.add(new Wave(origin, forward, rings));
    }

    /** Ring scale over time: 0.4 -> 0.8 over the first 0.25 s,
     * then 0.8 -> 1.5 over the next 1.37 s. */
    static float sizeCurve(float seconds) {
        // Example: 0.125 s gives 0.6; a wave lives 0.75 s, so t peaks near 0.365 and the size near
        // 1.06, never reaching 1.5.
        if (seconds < 0.25F) {
            return Mth.lerp(seconds / 0.25F, 0.4F, 0.8F);
        }
        float t = Math.min(1.0F, (seconds - 0.25F) / 1.37F);
        return Mth.lerp(t, 0.8F, 1.5F);
    }

    /** Opacity over a ring's life: fade in 0-20%, hold, fade out 80-100%. */
    static float alphaCurve(float progress) {
        if (progress < 0.2F) {
            return progress / 0.2F;
        }
        // Example: progress 0.9 gives 0.5.
        if (progress > 0.8F) {
            return Math.max(0, (1 - progress) / 0.2F);
        }
        return 1;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Waves do not age while the game is paused, so they hold still on screen.
        if (mc.isPaused() || WAVES.isEmpty()) {
            return;
        }
        Iterator<Wave> iterator = WAVES.iterator();
        while (iterator.hasNext()) {
            // Incrementing before the check gives each wave exactly 15 tick events.
            if (++iterator.next().age >= LIFE) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || WAVES.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType type = ArcRenderType.arc(TEXTURE);
        VertexConsumer consumer = buffers.getBuffer(type);

        for (Wave wave : WAVES) {
            float waveAge = wave.age + partial;
            for (Ring ring : wave.rings) {
                // Example: delay 2 and wave age 3.5 give ring age 1.5; with life 10 that is
                // progress 0.15, alpha 0.75 times 0.7 = 0.525.
                float age = waveAge - ring.delay();
                if (age < 0 || age >= ring.life()) {
                    continue;
                }
                float alpha = alphaCurve(age / ring.life()) * ALPHA;
                // Growth follows the wave's age, not the ring's, so a delayed ring appears already
                // larger than the first did.
                float half = 0.5F * ring.size() * sizeCurve(waveAge / 20.0F);

                // Rings drift forward along the axis as the wave ages.
                Vec3 center = wave.origin
                        .add(wave.forward.scale(ring.offset() + waveAge / 40.0))
                        .subtract(cam);
                quad(consumer, pose, center, wave.right.scale(half), wave.up.scale(half), alpha);
            }
        }
        buffers.endBatch(type);
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 center, Vec3 right, Vec3 up, float alpha) {
        // Vertices run around the quad with matching corner UVs, so the whole texture maps onto
        // the ring once.
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        vertex(consumer, pose, center.add(right).subtract(up), a, 1, 1);
        vertex(consumer, pose, center.add(right).add(up), a, 1, 0);
        vertex(consumer, pose, center.subtract(right).add(up), a, 0, 0);
        vertex(consumer, pose, center.subtract(right).subtract(up), a, 0, 1);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 pos, int a, float u, float v) {
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(255, 255, 255, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0, 1, 0);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Prevents waves from the previous world being drawn after joining another.
        WAVES.clear();
    }
}
