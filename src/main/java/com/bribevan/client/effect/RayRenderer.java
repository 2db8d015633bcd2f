package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Drawing rays.
 */
public final class RayRenderer {
    private RayRenderer() {
    }

    /**
     * @param currentLevel only rays that live in this level evolve; the others are removed.
     */
    public static void tick(List<? extends RayEffect> rays, Level currentLevel, RandomGenerator rand) {
        for (Iterator<? extends RayEffect> it = rays.iterator(); it.hasNext();) {
            RayEffect ray = it.next();
            // Short-circuit: a ray from another level is removed without being ticked.
            if (ray.level() != currentLevel || !ray.tick(rand)) {
                it.remove();
            }
        }
    }

    /**
     * @param rays all active rays
     * @param currentLevel only rays that live in this level are drawn.
     * @param pose the current modelview transformation
     * @param buffers buffer source
     * @param camera camera position
     * @param rand random source for the glow flicker
     */
    public static void render(List<? extends RayEffect> rays, Level currentLevel, PoseStack.Pose pose,
                              MultiBufferSource.BufferSource buffers, Vec3 camera, float partialTick,
                              RandomGenerator rand) {
        if (rays.isEmpty()) {
            return;
        }

        // Parts are drawn in order (start caps, tiles, end caps), one batch per texture within
        // each part.
        for (int part = 0; part < 3; part++) {
            // LinkedHashMap keeps textures in first-seen order, so the draw order stays stable
            // from frame to frame.
            Map<ResourceLocation, List<RayEffect>> byTexture = new LinkedHashMap<>();
            for (RayEffect ray : rays) {
                if (ray.level() == currentLevel) {
                    byTexture.computeIfAbsent(ray.style().glowTextures[part], k -> new ArrayList<>()).add(ray);
                }
            }
            for (Map.Entry<ResourceLocation, List<RayEffect>> entry : byTexture.entrySet()) {
                RenderType type = ArcRenderType.arc(entry.getKey());
                VertexConsumer consumer = buffers.getBuffer(type);
                for (RayEffect ray : entry.getValue()) {
                    ray.renderGlow(part, pose, consumer, camera, partialTick, rand);
                }
                // Flushes this texture's quads now, keeping the part order and putting all glow
                // before the cylinders.
                buffers.endBatch(type);
            }
        }

        // All cylinders share one batch, drawn after every glow part.
        VertexConsumer color = buffers.getBuffer(BeamRenderType.COLOR);
        for (RayEffect ray : rays) {
            if (ray.level() == currentLevel) {
                ray.renderCylinders(pose, color, camera, partialTick);
            }
        }
        buffers.endBatch(BeamRenderType.COLOR);
    }
}
