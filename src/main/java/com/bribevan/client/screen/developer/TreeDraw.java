package com.bribevan.client.screen.developer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Raw drawing primitives for the skill-tree surfaces: tinted textured quads, radial sweeps,
 * rotated lines, scaled text and fills.
 *
 * <p>Mesh primitives flush the pending {@code GuiGraphics} batch first, then bind their own
 * shader and texture and draw directly under the current pose.
 */
public final class TreeDraw {
    /** Angular resolution of a full radial ring. */
    private static final int RING_SEGMENTS = 64;

    private TreeDraw() {
    }

    // ================================================================== Quads

    /**
     * Full-texture quad at ({@code x}, {@code y}), {@code w} x {@code h} scaled pixels, tinted
     * by ({@code r}, {@code gr}, {@code b}, {@code a}).
     */
    public static void texture(GuiGraphics g, ResourceLocation tex, float x, float y, float w, float h,
                               float r, float gr, float b, float a) {
        quad(g, tex, x, y, w, h, 0, 0, 1, 1, r, gr, b, a);
    }

    /** {@link #texture} with a white tint at {@code alpha}. */
    public static void texture(GuiGraphics g, ResourceLocation tex, float x, float y,
                               float w, float h, float alpha) {
        quad(g, tex, x, y, w, h, 0, 0, 1, 1, 1, 1, 1, alpha);
    }

    /** {@link #texture} centered at ({@code cx}, {@code cy}). */
    public static void centered(GuiGraphics g, ResourceLocation tex, float cx, float cy, float size,
                                float r, float gr, float b, float a) {
        quad(g, tex, cx - size / 2, cy - size / 2, size, size, 0, 0, 1, 1, r, gr, b, a);
    }

    /**
     * Draws one textured quad under the current pose. The UV corners (u0, v0) and (u1, v1) map to
     * the top-left and bottom-right corners.
     */
    public static void quad(GuiGraphics g, ResourceLocation tex, float x, float y,
                            float w, float h, float u0, float v0, float u1, float v1,
                            float r, float gr, float b, float a) {
        // Alpha at or below 0.004 (under one 8-bit step) or a non-positive size draws nothing, and
        // the pending batch is then not flushed.
        if (a <= 0.004f || w <= 0 || h <= 0) return;
        // Flushing first paints the quads GuiGraphics has queued before this direct draw, so draw
        // order matches call order.
        g.flush();
        begin(tex);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Vertices go top-left, bottom-left, bottom-right, top-right, matching the UV corners.
        buf.addVertex(m, x, y, 0).setUv(u0, v0).setColor(r, gr, b, a);
        buf.addVertex(m, x, y + h, 0).setUv(u0, v1).setColor(r, gr, b, a);
        buf.addVertex(m, x + w, y + h, 0).setUv(u1, v1).setColor(r, gr, b, a);
        buf.addVertex(m, x + w, y, 0).setUv(u1, v0).setColor(r, gr, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    /**
     * Textured quad swept as a <b>radial ring</b> from 12 o'clock, {@code progress} (0..1) of a
     * full turn. At 1.0 the ring is a full disc; at 0 nothing draws.
     */
    public static void radial(GuiGraphics g, ResourceLocation tex, float cx, float cy, float size,
                              float progress, float r, float gr, float b, float a) {
        float p = Mth.clamp(progress, 0f, 1f);
        if (p <= 0f || a <= 0.004f) return;
        g.flush();
        begin(tex);
        // With y pointing down the fan winds the opposite way from the quads, so culling is turned
        // off until the draw ends.
        RenderSystem.disableCull();

        // The segment count follows the sweep: p = 0.25 gives ceil(16) = 16 segments. At least one
        // segment keeps a tiny progress visible.
        int segments = Math.max(1, Mth.ceil(RING_SEGMENTS * p));
        float sweep = Mth.TWO_PI * p;
        float step = sweep / segments;
        // Rim pushed out past size/2 so the chords between segment ends still reach the quad edge.
        float radius = size / 2f / Mth.cos(Mth.PI / RING_SEGMENTS);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < segments; i++) {
            // Angles start at -π/2 (12 o'clock) and grow clockwise on screen, because screen y
            // points down.
            float a0 = -Mth.HALF_PI + i * step;
            float a1 = a0 + step;
            buf.addVertex(m, cx, cy, 0).setUv(0.5f, 0.5f).setColor(r, gr, b, a);
            ringVertex(buf, m, cx, cy, size, radius, a0, r, gr, b, a);
            ringVertex(buf, m, cx, cy, size, radius, a1, r, gr, b, a);
        }
        BufferUploader.drawWithShader(buf.buildOrThrow());
        RenderSystem.enableCull();
    }

    /** The vertex on the ring at rim angle {@code a}, UV taken from its offset within the quad. */
    private static void ringVertex(BufferBuilder buf, Matrix4f m, float cx, float cy, float size,
                                   float radius, float a, float r, float gr, float b, float alpha) {
        float ox = Mth.cos(a) * radius;
        float oy = Mth.sin(a) * radius;
        // UV follows the offset scaled by size, so rim vertices sample slightly outside 0..1
        // (about 1.0006 at size 100).
        buf.addVertex(m, cx + ox, cy + oy, 0).setUv(0.5f + ox / size, 0.5f + oy / size).setColor(r, gr, b, alpha);
    }

    /**
     * Textured line from {@code (x0, y0)} to {@code (x1, y1)}, {@code thickness} pixels across.
     * Zero-length draws nothing.
     */
    public static void line(GuiGraphics g, ResourceLocation tex, float x0, float y0, float x1, float y1,
                            float thickness, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Very short lines are skipped before atan2 can produce an arbitrary angle.
        if (len <= 0.01f || a <= 0.004f) return;

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x0, y0, 0);
        // This rotates the local x axis onto the line. The quad below runs along it, centred on it
        // by -thickness/2.
        pose.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        quad(g, tex, 0, -thickness / 2f, len, thickness, 0, 0, 1, 1, 1, 1, 1, a);
        pose.popPose();
    }

    // ================================================================== Fills / text

    /** Flat fill of a fractional-size rectangle, drawn as a 1000-unit fill scaled down. */
    public static void fill(GuiGraphics g, float x, float y, float w, float h, int argb) {
        // A zero alpha byte draws nothing here, whereas withAlpha treats a zero alpha byte as
        // opaque.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) return;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // GuiGraphics.fill takes ints. A 1000-unit fill scaled by w/1000 gives fractional sizes: w
        // = 2.5 becomes a scale of 0.0025.
        pose.scale(w / 1000f, h / 1000f, 1f);
        g.fill(0, 0, 1000, 1000, argb);
        pose.popPose();
        // Flushing right away puts the fill under any mesh drawn directly after it.
        g.flush();
    }

    public enum Align { LEFT, CENTER, RIGHT }

    /** Scaled text anchored at {@code x} with the given alignment; {@code y} is the top. */
    public static void text(GuiGraphics g, Font font, Component text, float x, float y,
                            float scale, int argb, Align align) {
        text(g, font, text.getVisualOrderText(), x, y, scale, argb, align);
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y,
                            float scale, int argb, Align align) {
        // Width is measured at the target scale, so the alignment offsets are in screen pixels.
        float w = font.width(text) * scale;
        float left = switch (align) {
            case LEFT -> x;
            case CENTER -> x - w / 2f;
            case RIGHT -> x - w;
        };
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(left, y, 0);
        pose.scale(scale, scale, 1f);
        // The string is drawn at the local origin because the translate and scale already set its
        // place and size.
        g.drawString(font, text, 0, 0, argb, false);
        pose.popPose();
    }

    /**
     * {@code argb} with its alpha channel scaled by {@code alpha} (clamped; a zero alpha channel
     * counts as opaque; result kept >= 4).
     */
    public static int withAlpha(int argb, float alpha) {
        // 0x80FFFFFF at 0.5 gives round(0.5 * 128) = 64, so 0x40FFFFFF. The floor of 4 means the
        // result never reaches alpha 0.
        int a = Math.max(4, Math.round(Mth.clamp(alpha, 0f, 1f) * ((argb >>> 24) == 0 ? 255 : (argb >>> 24))));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Binds {@code tex} under the GUI position-tex-colour shader; blend on for alpha textures. */
    private static void begin(ResourceLocation tex) {
        RenderSystem.enableBlend();
        // The default blend is source-alpha over the destination.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
    }
}
