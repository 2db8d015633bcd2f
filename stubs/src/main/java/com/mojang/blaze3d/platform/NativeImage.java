// Stand-in for the host (Minecraft): an in-memory image with ABGR pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * Ignores clear, and pixels always start zeroed, unlike Minecraft, which leaves native memory
     * unzeroed when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) {
            int argb = img.getRGB(x, y);
            out.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
        }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    /**
     * Frees nothing, unlike Minecraft, which releases the image's native memory here.
     */
    @Override public void close() {}
}
