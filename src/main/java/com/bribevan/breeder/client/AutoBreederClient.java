/*
 * Binds the breeder's menu type to its screen and its block entity type to the zone renderer, on
 * the client side of the mod bus only. Both handlers call get() on the registry holders, so those
 * registers must already be attached and filled when these events fire.
 */
package com.bribevan.breeder.client;

import com.bribevan.breeder.AutoBreederRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Screen and renderer bindings for the Auto Breeder. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AutoBreederClient {
    private AutoBreederClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(AutoBreederRegistry.MENU.get(), AutoBreederScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer factory receives a context per construction, which AutoBreederRenderer
        // accepts but does not use.
        event.registerBlockEntityRenderer(AutoBreederRegistry.BLOCK_ENTITY.get(),
                AutoBreederRenderer::new);
    }
}
