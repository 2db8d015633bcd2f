/*
 * Defines one custom render type for the reactor's liquid by subclassing RenderType, which gives
 * access to its protected create factory and its built-in state shards. The type draws quads in
 * the entity vertex format on the block atlas and sorts them on upload for translucency. It writes
 * colour but not depth, so the liquid does not hide what lies behind it.
 */
package com.bribevan.reactor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

final class CategoryReactorRenderType extends RenderType {

    /**
     * Translucent, unculled, colour-only render type on the block atlas for the reactor's liquid.
     */
    static final RenderType LIQUID = create("bribevan_reactor_liquid",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * This constructor is never called. It exists only because a subclass must pass RenderType's
     * required arguments to super.
     */
    private CategoryReactorRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                                      int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                      Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
