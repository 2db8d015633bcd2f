package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Arc render type: vanilla eyes shader with translucent blending, no culling (both faces of the
 * ribbon), colour-only writes, drawn to the particles target. One instance per texture.
 */
final class ArcRenderType extends RenderType {

    /**
     * Memoized per texture, so each call returns the same instance. This lets endBatch(type) flush
     * exactly the buffer the arcs were written to.
     */
    private static final Function<ResourceLocation, RenderType> ARC = Util.memoize(texture ->
            create("bribevan_arc",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false, // crumbling
                    true,  // sort on upload
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL) // ribbons are visible from both sides
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE) // no depth writes
                            .setOutputState(RenderStateShard.PARTICLES_TARGET)
                            .createCompositeState(false)));

    /**
     * Only reachable through create, which the memoized factory calls.
     */
    private ArcRenderType(String name, VertexFormat vertexFormat, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
            Runnable setupState, Runnable clearState) {
        super(name, vertexFormat, mode, bufferSize, affectsCrumbling, sortOnUpload,
                setupState, clearState);
    }

    static RenderType arc(ResourceLocation texture) {
        return ARC.apply(texture);
    }
}
