// Stand-in for the host (Minecraft): an atlas sprite covering the whole 0..1 texture range.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    public TextureAtlasSprite(ResourceLocation name) {}
    public float getU0() { return 0.0F; }
    public float getU1() { return 1.0F; }
    public float getV0() { return 0.0F; }
    public float getV1() { return 1.0F; }
    public float getU(float u) { return u; }
    public float getV(float v) { return v; }
}
