package com.bribevan.client.electromaster;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render type for Mine Detect's per-ore-block box overlay: textured, translucent, unculled.
 *
 * <p>Depth testing is disabled on purpose - the ore boxes must show through stone, so a
 * normal depth test would hide every block behind a wall.</p>
 */
final class MineDetectRenderType extends RenderType {

    /**
     * Stretched 0..1 across every box face by quad().
     */
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/effect/mine_view.png");

    private MineDetectRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                                 int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                 Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    private static final RenderStateShard.ShaderStateShard POSITION_TEX_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

    /**
     * sortOnUpload is true, so translucent quads are sorted before upload and overlapping boxes
     * blend consistently. 1536 is the initial buffer size. Color-only writes leave depth
     * untouched, so boxes never occlude each other.
     */
    static final RenderType ORE_BOX = RenderType.create(
            "bribevan_mine_detect",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_TEX_COLOR_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST) // ore must show through walls - see class doc
                    .setCullState(NO_CULL) // boxes stay visible when viewed from inside
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}
