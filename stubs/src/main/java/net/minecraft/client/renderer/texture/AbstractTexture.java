// Stand-in for the host (Minecraft): a texture, which is never uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean blur, boolean mipmap) {}
    @Override public void close() {}
}
