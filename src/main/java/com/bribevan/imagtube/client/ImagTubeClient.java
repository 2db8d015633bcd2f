/*
 * Client-only mod-bus subscriber that binds the tube's menu type to ImagTubeScreen and its block
 * entity type to ImagTubeRenderer. Both handlers read the registry holders, so those entries must
 * already be registered when these events fire.
 */
package com.bribevan.imagtube.client;

import com.bribevan.imagtube.ImagTubeRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ImagTubeClient {

    private ImagTubeClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ImagTubeRegistry.MENU.get(), ImagTubeScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ImagTubeRegistry.BLOCK_ENTITY.get(), ImagTubeRenderer::new);
    }
}
