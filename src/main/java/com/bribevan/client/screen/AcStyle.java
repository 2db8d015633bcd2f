package com.bribevan.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.bribevan.block.TechUiLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Rendering helpers shared by the machine screens.
 *
 * <p>{@link #pushArtSpace} switches to half-scale art coordinates for layers and
 * textures drawn in art pixels.
 */
public final class AcStyle {
    /**
     * Panel tint as 0–1 factors; the RGB equals the outline colour 0xD6F2FF used by vLine and
     * hLine.
     */
    private static final float TINT_R = 214.0F / 255.0F;
    private static final float TINT_G = 242.0F / 255.0F;
    private static final float TINT_B = 1.0F;
    private static final float TINT_A = 235.0F / 255.0F;

    private AcStyle() {}

    public static void begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Stretches the uWidth×vHeight region at (u, v) of a texW×texH texture onto width×height, with
     * blending switched on first.
     */
    public static void blit(GuiGraphics graphics, ResourceLocation texture,
                            int x, int y, int width, int height,
                            float u, float v, int uWidth, int vHeight,
                            int texW, int texH) {
        begin();
        graphics.blit(texture, x, y, width, height, u, v, uWidth, vHeight, texW, texH);
    }


    /**
     * Copies a width×height region 1:1 from (u, v); a width below the texture's shows only its
     * left part, which is how the fusor's progress arrow is cropped.
     */
    public static void blit(GuiGraphics graphics, ResourceLocation texture,
                            int x, int y, float u, float v, int width, int height,
                            int texW, int texH) {
        begin();
        graphics.blit(texture, x, y, u, v, width, height, texW, texH);
    }

    public static void end() {
        RenderSystem.disableBlend();
    }

    /** 2x art-space drawing for panel, layer and frame primitives. */
    public static void pushArtSpace(GuiGraphics graphics, int x, int y) {
        // Every pushArtSpace needs a later popSpace, or the translate and scale stay applied to
        // later draws.
        graphics.pose().pushPose();
        // Shift up by half a pixel, then draw at half scale.
        graphics.pose().translate(x, y - 0.5F, 0.0F);
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
    }

    public static void popSpace(GuiGraphics graphics) {
        graphics.pose().popPose();
    }

    /** Tints following draws with the panel colour, scaled by brightness. */
    public static void tint(GuiGraphics graphics, float brightness) {
        // Alpha is not scaled by brightness: 0.5 gives about (0.42, 0.47, 0.5, 0.92). The colour
        // stays set until untint.
        graphics.setColor(TINT_R * brightness, TINT_G * brightness, TINT_B * brightness, TINT_A);
    }

    public static void untint(GuiGraphics graphics) {
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Translucent base fill plus the background art drawn at half scale. */
    public static void panel(GuiGraphics graphics, ResourceLocation background,
                             int x, int y, int w, int h) {
        // The base fill leaves a one-pixel margin inside the w×h box.
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x58050A12);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
        // The whole 352×374 texture is stretched to 2w×2h, which at half scale fills exactly w×h;
        // a 176×187 panel maps 1:1 in art pixels.
        blit(graphics, background, 0, 0, w * 2, h * 2, 0.0F, 0.0F, 352, 374, 352, 374);
        graphics.pose().popPose();
    }

    public static void layer(GuiGraphics graphics, ResourceLocation texture) {
        // Draws the full 352×374 texture at the current origin without scaling of its own, so it
        // lines up with the panel art only inside pushArtSpace.
        blit(graphics, texture, 0, 0, 0.0F, 0.0F, 352, 374, 352, 374);
    }

    /** Dark slot backgrounds plus a glowing grid outline. x/y are screen px. */
    public static void slotGrid(GuiGraphics graphics, int x, int y, int cols, int rows) {
        // Cells start one pixel in from left/top, so the first cell begins exactly at x, y; each
        // is 17 px on an 18 px pitch.
        int left = x - 1;
        int top = y - 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int cx = left + 1 + c * 18;
                int cy = top + 1 + r * 18;
                graphics.fill(cx, cy, cx + 18 - 1, cy + 18 - 1, 0x50000000);
            }
        }
        int right = left + cols * 18;
        int bottom = top + rows * 18;
        // Grid lines use doubled coordinates at half scale; the +2 on bottom and right covers the
        // last line's full thickness at the far corner. One cell at x=18 gives vertical lines at
        // screen x 17 and 35.
        graphics.pose().pushPose();
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
        for (int c = 0; c <= cols; c++) vLine(graphics, 2 * (left + c * 18), 2 * top, 2 * bottom + 2);
        for (int r = 0; r <= rows; r++) hLine(graphics, 2 * left, 2 * right + 2, 2 * (top + r * 18));
        graphics.pose().popPose();
    }

    public static void energyBar(GuiGraphics graphics, TechUiLayout.Rect bar, float fill) {
        graphics.fill(bar.x(), bar.y(), bar.x() + bar.w(), bar.y() + bar.h(), 0x50000000);
        // Fill is clamped to 0..1 and rounded: a 50 px bar at 0.5 fills 25 px, and nothing is
        // drawn at 0.
        int w = Math.round(bar.w() * Math.max(0F, Math.min(1F, fill)));
        if (w > 0) graphics.fill(bar.x(), bar.y(), bar.x() + w, bar.y() + bar.h(), 0xB0FFC84A);
        // The frame sits one pixel outside the bar so it does not cover the fill.
        frame(graphics, bar.x() - 1, bar.y() - 1, bar.w() + 2, bar.h() + 2);
    }

    /**
     * Left and top edges land on x and y, right and bottom on x+w-1 and y+h-1, so the frame stays
     * inside the w×h box.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.pose().pushPose();
        g.pose().scale(0.5F, 0.5F, 1.0F);
        vLine(g, 2 * x, 2 * y, 2 * (y + h));
        vLine(g, 2 * (x + w - 1), 2 * y, 2 * (y + h));
        hLine(g, 2 * x, 2 * (x + w), 2 * y);
        hLine(g, 2 * x, 2 * (x + w), 2 * (y + h - 1));
        g.pose().popPose();
    }

    private static void vLine(GuiGraphics g, int tx, int ty0, int ty1) {
        g.fill(tx, ty0, tx + 2, ty1, 0xE6D6F2FF);
        for (int i = 0; i < TechUiLayout.GLOW_ALPHA.length; i++) {
            // Each entry becomes the alpha byte over the outline colour; the shift binds before
            // the OR.
            int a = TechUiLayout.GLOW_ALPHA[i] << 24 | 0x00D6F2FF;
            g.fill(tx - 1 - i, ty0, tx - i, ty1, a);
            g.fill(tx + 2 + i, ty0, tx + 3 + i, ty1, a);
        }
    }

    /**
     * Same as vLine turned sideways: a core 2 units tall with glow strips above and below.
     */
    private static void hLine(GuiGraphics g, int tx0, int tx1, int ty) {
        g.fill(tx0, ty, tx1, ty + 2, 0xE6D6F2FF);
        for (int i = 0; i < TechUiLayout.GLOW_ALPHA.length; i++) {
            int a = TechUiLayout.GLOW_ALPHA[i] << 24 | 0x00D6F2FF;
            g.fill(tx0, ty - 1 - i, tx1, ty - i, a);
            g.fill(tx0, ty + 2 + i, tx1, ty + 3 + i, a);
        }
    }
}
