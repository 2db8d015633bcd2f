/*
 * Registers, on the client only, the block entity renderers for the regular and the large
 * container when the mod bus fires the renderer registration event.
 */
package com.bribevan.imagcontainer.client;

import com.bribevan.imagcontainer.ImagContainerRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * A client-only subscriber on the mod event bus keeps these renderer classes out of dedicated
 * servers.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ImagContainerClient {

    private ImagContainerClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ImagContainerRegistry.BLOCK_ENTITY.get(), ImagContainerRenderer::new);
        event.registerBlockEntityRenderer(ImagContainerRegistry.LARGE_BLOCK_ENTITY.get(), LargeImagContainerRenderer::new);
    }
}
