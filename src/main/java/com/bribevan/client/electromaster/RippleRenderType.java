/*
 * Defines a translucent textured render type for the ripple effect, built from quads with
 * position, texture coordinates and colour, drawn without a depth test or culling and writing
 * colour only.
 */
package com.bribevan.client.electromaster;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render type for the ripple effect: position/texture/color quads with the ripple texture,
 * translucent blending, no depth test, no culling and color-only writes.
 */
public final class RippleRenderType extends RenderType {

    /**
     * Bound through the texture shard below with blur and mipmapping both off.
     */
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/effect/ripple.png");

    /**
     * Subclassing RenderType gives unqualified access to the protected shard constants used below;
     * the constructor only passes its arguments to the superclass.
     */
    private RippleRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                             Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Supplies the game's position-texture-colour shader, matching the vertex format of RIPPLE.
     */
    private static final RenderStateShard.ShaderStateShard POSITION_TEX_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

    /**
     * Quads go to a 256-byte initial buffer and are not sorted before upload, unlike the
     * mine-detect box type; COLOR_WRITE leaves the depth buffer unchanged.
     */
    public static final RenderType RIPPLE = RenderType.create(
            "bribevan_ripple",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_TEX_COLOR_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}
