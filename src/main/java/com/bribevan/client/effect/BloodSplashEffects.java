/*
 * Spawns short-lived blood splashes at random points around an entity's hit-box and draws each one
 * as a crimson quad that faces the camera. spawn adds entries to one static list. The client tick
 * ages every entry by one and removes it once it has shown all frames. The after-particles render
 * pass draws the entries grouped by their current frame, with one texture batch per frame. Logging
 * out empties the list.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Blood splash effect: short animated sprites burst around a target's hit-box.
 *
 * <p>Each splash is a camera-facing quad running through a 10-frame sprite
 * sequence (a one-shot flipbook, not a looping animation) and is tinted
 * crimson (#D51D1D).
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class BloodSplashEffects {

    /**
     * Also the lifetime in ticks: a splash starts at age 0 and is removed on its tenth tick.
     */
    private static final int FRAMES = 10;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[FRAMES];

    /** Crimson #D51D1D at slightly reduced alpha. */
    private static final int TINT_R = 0xD5;
    private static final int TINT_G = 0x1D;
    private static final int TINT_B = 0x1D;
    private static final int TINT_A = 200;

    /**
     * Shared by spawn, onClientTick, onRenderLevel and onLoggingOut; only onClientTick and
     * onLoggingOut remove entries.
     */
    private static final List<Splash> SPLASHES = new ArrayList<>();

    static {
        for (int i = 0; i < FRAMES; i++) {
            TEXTURES[i] = ResourceLocation.fromNamespaceAndPath(
                    "bribevan", "textures/effect/blood_splash/" + i + ".png");
        }
    }

    private BloodSplashEffects() {}

    private static final class Splash {
        final Vec3 center;
        final float size;
        int age;

        Splash(Vec3 center, float size) {
            this.center = center;
            this.size = size;
        }
    }

    /** 3–5 splashes distributed around the target's hit-box. */
    public static void spawn(Entity target, RandomSource random) {
        // Anchors at the entity's feet and uses its bounding box, with defaults of 3 to 5 splashes
        // and edges of 0.5 to 0.9 blocks.
        spawn(target.getX(), target.getY(), target.getZ(),
                target.getBbWidth(), target.getBbHeight(), random,
                3, 5, 0.5f, 0.9f);
    }

    /**
     * Spawn a varying number of splashes near a circle of radius
     * {@code 0.5 * hitboxWidth}, at a random height between {@code feetY}
     * and {@code feetY + hitboxHeight}.
     *
     * @param minCount    minimum number of splashes
     * @param maxCount    maximum number of splashes
     * @param minSize     minimum quad edge size (blocks)
     * @param maxSize     maximum quad edge size (blocks)
     */
    public static void spawn(double x, double feetY, double z,
                             float hitboxWidth, float hitboxHeight,
                             RandomSource random,
                             int minCount, int maxCount,
                             float minSize, float maxSize) {
        // The bound is the size of the inclusive range, so requires maxCount >= minCount: with 3
        // and 5, nextInt(3) gives 0..2 and count is 3..5.
        int count = minCount + random.nextInt(maxCount - minCount + 1);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * (float) (Math.PI * 2.0);
            // 80–100% of half the width: for a width of 0.6, each splash sits 0.24 to 0.3 blocks
            // from the entity's axis, on or just inside the box edge.
            double radius = hitboxWidth * 0.5 * Mth.nextDouble(random, 0.8, 1.0);
            Vec3 at = new Vec3(
                    x + Math.cos(angle) * radius,
                    feetY + random.nextDouble() * hitboxHeight,
                    z + Math.sin(angle) * radius);
            float size = Mth.nextFloat(random, minSize, maxSize);
            SPLASHES.add(new Splash(at, size));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, ages stop, so each splash holds its current frame.
        if (mc.isPaused() || SPLASHES.isEmpty()) return;
        Iterator<Splash> it = SPLASHES.iterator();
        while (it.hasNext()) {
            Splash s = it.next();
            s.age += 1;
            // Age reaches FRAMES on the tenth tick, so rendered splashes only carry ages 0..9.
            if (s.age >= FRAMES) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so without this filter every splash would be drawn
        // several times each frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (SPLASHES.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        // The camera's left and up axes span each quad, which keeps it facing the viewer whatever
        // the view angle.
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // One-shot flipbook: each splash plays frame clamp(age, 0, FRAMES-1).
        for (int frame = 0; frame < FRAMES; frame++) {
            net.minecraft.client.renderer.RenderType rt = null;
            VertexConsumer vc = null;
            for (Splash s : SPLASHES) {
                if (Math.min(s.age, FRAMES - 1) != frame) continue;
                // The buffer is requested lazily, so a frame that no splash is showing opens no
                // render type and flushes nothing.
                if (vc == null) {
                    rt = ArcRenderType.arc(TEXTURES[frame]);
                    vc = buffers.getBuffer(rt);
                }
                // The vertex is made relative to the camera because the event's pose expects
                // coordinates relative to the camera.
                Vec3 local = s.center.subtract(cam);
                float half = s.size * 0.5f;
                draw(vc, pose, local, half, left, up);
            }
            // Flushing after each frame ends that texture's batch before the next frame asks for a
            // buffer; a null rt means nothing was drawn.
            if (rt != null) buffers.endBatch(rt);
        }
    }

    private static void draw(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, float h,
                             Vector3f left, Vector3f up) {
        // dl runs along the camera's left axis and du runs up. A splash of size 0.7 has h = 0.35,
        // and its corners go from left-bottom (u 1, v 1) round to right-bottom (u 0, v 1).
        vertex(vc, pose, c, left, up, h, -h, 1, 1);
        vertex(vc, pose, c, left, up, h, h, 1, 0);
        vertex(vc, pose, c, left, up, -h, h, 0, 0);
        vertex(vc, pose, c, left, up, -h, -h, 0, 1);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 c,
                               Vector3f left, Vector3f up,
                               float dl, float du, float u, float v) {
        // Each corner is the center offset along both camera axes. Full-bright light and a fixed
        // upward normal keep the tint the same in any lighting.
        consumer.addVertex(pose,
                        (float) c.x + left.x * dl + up.x * du,
                        (float) c.y + left.y * dl + up.y * du,
                        (float) c.z + left.z * dl + up.z * du)
                .setColor(TINT_R, TINT_G, TINT_B, TINT_A)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops splashes left over from the last world from ticking or drawing after a reconnect.
        SPLASHES.clear();
    }
}
