// Stand-in for the host (Minecraft): the game renderer, holding the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * The shaders are made once when the class loads and are never reloaded with resources, unlike
     * Minecraft's.
     */
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
}
