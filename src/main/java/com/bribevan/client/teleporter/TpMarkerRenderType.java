/*
 * Defines one shared line RenderType for targeting lines that stay visible through blocks.
 */
package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderType;

/** RenderType for TP's visible-through-walls targeting lines. */
public final class TpMarkerRenderType extends RenderType {
    /**
     * Turning off the depth test draws the lines over terrain, and writing only colour keeps them
     * from hiding anything drawn later; lines are 3 wide, translucent and not culled.
     */
    public static final RenderType LINES = create(
            "bribevan_tp_marker",
            DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES,
            1536,
            false,
            false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LINES_SHADER)
                    .setLineState(new LineStateShard(OptionalDouble.of(3.0)))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)
    );

    /**
     * Subclassing gives access to the protected state shards used above; this private constructor
     * is never called.
     */
    private TpMarkerRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                               boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
