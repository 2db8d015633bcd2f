package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * RenderType for the animated teleport mark. The 7 textures live in separate image files
 * ({@code textures/effect/tp_mark/0..6.png}); each frame is its own translucent RenderType,
 * without blur or mipmapping, drawn without depth test. {@link #mark(int)} picks the frame's RenderType.
 */
public final class TpMarkRenderType extends RenderType {
    /** Number of animation frames (texture files 0..FRAMES-1). */
    public static final int FRAMES = 7;

    /**
     * Memoized so each frame index builds its RenderType once and then reuses it; through mark the
     * keys are only 0..6.
     */
    private static final Function<Integer, RenderType> MARK = Util.memoize(frame -> create(
            "bribevan_tp_mark_" + frame,
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            1536,
            true,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(texture(frame), false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)
    ));

    private TpMarkRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                             boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Builds the path for any int without a range check; only mark wraps the index.
     */
    public static ResourceLocation texture(int frame) {
        return ResourceLocation.fromNamespaceAndPath("bribevan",
                "textures/effect/tp_mark/" + frame + ".png");
    }

    /** Returns the RenderType for the given animation {@code frame}, wrapped to 0..FRAMES-1. */
    public static RenderType mark(int frame) {
        // floorMod also wraps negatives: -1 maps to 6 and 7 maps to 0.
        return MARK.apply(Math.floorMod(frame, FRAMES));
    }
}
