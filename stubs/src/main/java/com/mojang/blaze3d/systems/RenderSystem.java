// Stand-in for the host (Minecraft): render state calls, which draw nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class RenderSystem {
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f();
    private static final Matrix4f modelView = new Matrix4f();

    /**
     * These state calls do nothing here, unlike Minecraft, which changes GL state.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void depthMask(boolean write) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    /**
     * Always DISTANCE_TO_ORIGIN, and setProjectionMatrix ignores its sorting argument, whereas
     * Minecraft stores that argument and returns it.
     */
    public static VertexSorting getVertexSorting() { return VertexSorting.DISTANCE_TO_ORIGIN; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = new Matrix4f(matrix); }
    public static void backupProjectionMatrix() { savedProjection = new Matrix4f(projection); }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
}
