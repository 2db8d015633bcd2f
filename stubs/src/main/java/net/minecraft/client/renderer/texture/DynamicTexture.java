// Stand-in for the host (Minecraft): a texture made from an in-memory image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }
    @Override public void close() { pixels.close(); }
}
