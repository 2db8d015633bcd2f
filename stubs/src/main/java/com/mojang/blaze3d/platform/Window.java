// Stand-in for the host (Minecraft): the window size; there is no real window.
package com.mojang.blaze3d.platform;

public class Window {
    private int width, height;

    public Window(int width, int height) { this.width = width; this.height = height; }
    public long getWindow() { return 0L; }
    public int getGuiScaledWidth() { return width; }
    public int getGuiScaledHeight() { return height; }
}
