// Stand-in for the host (Minecraft): packed colour helpers.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int colorFromFloat(float a, float r, float g, float b) {
            // Rounds each channel, where Minecraft floors it.
            return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        }
    }
}
