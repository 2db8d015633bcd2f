package com.bribevan.client.hud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

/** Soft outer glow built from gradient edge strips that makes a dark rectangle pop out of any background. */
public final class HudGlow {
    private HudGlow() {}

    /**
     * Renders a {@code spread}-px fading halo around the rectangle {@code (x, y, w, h)} in
     * {@code argb}. Built from translucent edge strips that fade from {@code argb} at the edge
     * to fully transparent outside.
     */
    public static void glow(GuiGraphics g, int x, int y, int w, int h, int spread, int argb) {
        // Unsigned shift reads the alpha byte even when the int is negative (alpha 0x80 and up);
        // with zero alpha there is nothing to draw.
        if ((argb >>> 24) == 0) {
            return;
        }
        // Same RGB with zero alpha, so the strips fade only in opacity: 0x80FF0000 gives
        // 0x00FF0000.
        int clear = argb & 0x00FFFFFF;
        // Top and bottom strips span the corners; the side strips cover only the height h, so no
        // area is drawn twice.
        g.fillGradient(x - spread, y - spread, x + w + spread, y, clear, argb); // top (outside -> edge)
        g.fillGradient(x - spread, y + h, x + w + spread, y + h + spread, argb, clear); // bottom
        horizontal(g, x - spread, y, x, h, clear, argb); // left
        horizontal(g, x + w, y, x + w + spread, h, argb, clear); // right
    }

    /** Axis-aligned quad whose left and right colors differ — {@code fillGradient} is vertical-only. */
    private static void horizontal(GuiGraphics g, int x1, int y, int x2, int h, int left, int right) {
        // Four vertices make one quad with the x1 edge colored left and the x2 edge colored right.
        var m = g.pose().last().pose();
        var buf = g.bufferSource().getBuffer(RenderType.gui());
        buf.addVertex(m, x1, y, 0).setColor(left);
        buf.addVertex(m, x1, y + h, 0).setColor(left);
        buf.addVertex(m, x2, y + h, 0).setColor(right);
        buf.addVertex(m, x2, y, 0).setColor(right);
    }
}
