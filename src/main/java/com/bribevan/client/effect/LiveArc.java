package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.random.RandomGenerator;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A live arc effect kept by {@link ArcEffects}: ticked once per client tick and drawn each frame
 * into the {@link ArcRenderType} buffer.
 */
public interface LiveArc {

    /**
     * @return {@code false} once the effect is over and should be removed
     */
    boolean tick(RandomGenerator rand);

    /** The level the effect lives in; effects of other levels are dropped. */
    Level level();

    /** Draws the effect relative to the camera position. */
    void render(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick, RandomGenerator rand);

    /** Writes the pattern's ribbons, up to {@code maxLength}, in the current pose. */
    static void drawPattern(ArcPattern pattern, double maxLength, PoseStack poseStack, VertexConsumer consumer,
            RandomGenerator rand) {
        PoseStack.Pose pose = poseStack.last();
        pattern.buildRibbons(maxLength, rand, (alpha, x1, y1, z1, u1, v1, x2, y2, z2, u2, v2,
                x3, y3, z3, u3, v3, x4, y4, z4, u4, v4) -> {
            vertex(consumer, pose, x1, y1, z1, u1, v1, alpha);
            vertex(consumer, pose, x2, y2, z2, u2, v2, alpha);
            vertex(consumer, pose, x3, y3, z3, u3, v3, alpha);
            vertex(consumer, pose, x4, y4, z4, u4, v4, alpha);
        });
    }

    /** One white vertex in the arc format; the colour comes from the texture. */
    static void vertex(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, float u, float v,
            float alpha) {
        // 0xF000F0 is full block and sky light, so arcs ignore world lighting.
        consumer.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(1.0F, 1.0F, 1.0F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
