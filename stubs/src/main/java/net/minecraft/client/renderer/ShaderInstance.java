// Stand-in for the host (Minecraft): a shader program, which does nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
    public ShaderInstance(String name) {}
}
