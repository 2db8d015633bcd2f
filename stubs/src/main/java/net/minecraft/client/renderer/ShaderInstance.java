// Stand-in for the host (Minecraft): a shader program, which does nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }
    public String getName() { return name; }
}
