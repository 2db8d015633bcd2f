/*
 * Two RenderTypes for effect quads that share the NEW_ENTITY format, the eyes shader, no culling,
 * colour-only writes and the particles target. They differ only in their texture and blending:
 * translucent for the tornado ring and additive for the round glow. Extending RenderType gives
 * access to its protected create factory and state constants.
 */
package com.bribevan.client.vecmanip;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * 龙卷风与辉光特效用的 RenderType：eyes shader、不剔除、只写颜色、输出到粒子目标。
 */
public final class TornadoRenderType extends RenderType {
    /**
     * The constructor is private; the class is used only through its static RenderType fields.
     */
    private TornadoRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    public static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("bribevan", "textures/effect/tornado_ring.png");

    /**
     * UV.x=环向(0..1)，UV.y=轴向。颜色与透明度由顶点色给出，半透明混合。
     */
    public static final RenderType TORNADO = create("bribevan_tornado",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOutputState(PARTICLES_TARGET)
                    .createCompositeState(false));

    public static final ResourceLocation GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/effect/glow_circle.png");

    /** 圆形辉光，加性混合。 */
    public static final RenderType PLASMA_GLOW = create("bribevan_plasma_glow",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(GLOW_TEXTURE, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)   // 加性混合
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOutputState(PARTICLES_TARGET)
                    .createCompositeState(false));
}
