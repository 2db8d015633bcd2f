/*
 * Registers the wireless network's client-side parts on the mod event bus, only on the physical
 * client. Three menu types from WirelessRegistry get their screen constructors, the matrix block
 * entity type gets MatrixRenderer, and SHIELD_MODEL is added as an extra model. The handlers are
 * independent and keep no state. Registry holders are resolved with get() inside each handler, so
 * the registry entries must exist before these events fire.
 */
package com.bribevan.client;

import com.bribevan.client.screen.wireless.MatrixScreen;
import com.bribevan.client.screen.wireless.NodeLinkScreen;
import com.bribevan.client.screen.wireless.NodeScreen;
import com.bribevan.wireless.WirelessRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only wiring for the wireless network: container screens, the matrix renderer and its shield model.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WirelessClient {

    private WirelessClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(WirelessRegistry.MATRIX_MENU.get(),
                (menu, playerInventory, title) -> new MatrixScreen(menu, playerInventory, title));
        event.register(WirelessRegistry.NODE_MENU.get(),
                (menu, playerInventory, title) -> new NodeScreen(menu, playerInventory, title));
        // Node screens and node link screens use separate menu types, so each needs its own screen
        // factory.
        event.register(WirelessRegistry.NODE_LINK_MENU.get(),
                (menu, playerInventory, title) -> new NodeLinkScreen(menu, playerInventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // MatrixRenderer::new serves as the provider, and the event passes it a renderer context.
        event.registerBlockEntityRenderer(WirelessRegistry.MATRIX_BE.get(), MatrixRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Registering the shield model lets it be baked even though no block state uses it.
        event.register(MatrixRenderer.SHIELD_MODEL);
    }
}
