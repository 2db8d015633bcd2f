/*
 * Draws a camera-facing distance text 2.3 blocks above a point, white when ok is true and red
 * otherwise, so it can be seen through blocks.
 */
package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Floating distance label above a marked teleport target. */
final class TeleportDistanceLabel {
    private static final int COLOR = 0xFFFFFFFF;
    private static final int COLOR_BAD = 0xFFFF3333;

    private TeleportDistanceLabel() {
    }

    static void draw(RenderLevelStageEvent event, Minecraft mc, Vec3 at, double distance, boolean ok) {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        poseStack.translate(at.x, at.y + 2.3, at.z);
        poseStack.mulPose(event.getCamera().rotation());
        // At a scale of 0.025, one block holds 40 font pixels; the negative Y flips the text
        // upright, because font Y grows downward.
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Component label = Component.translatable("bribevan.teleporter.distance",
                String.format(Locale.ROOT, "%.1f", distance));
        Font font = mc.font;
        // Shifting x by half the width centres the text on the point.
        font.drawInBatch(label, -font.width(label) / 2.0F, 0, ok ? COLOR : COLOR_BAD, false,
                poseStack.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH,
                0x40000000, LightTexture.FULL_BRIGHT);
        // Flushes the shared buffer right away, so the label is drawn during this render stage.
        buffers.endBatch();
    }
}
