/*
 * Client-only mod-bus subscriber that binds the repairer's menu type to its screen and its block
 * entity type to its renderer. Because it is limited to the client distribution, a dedicated
 * server never loads the screen or renderer classes.
 */
package com.bribevan.repairer.client;

import com.bribevan.repairer.ItemRepairerRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ItemRepairerClient {
    private ItemRepairerClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ItemRepairerRegistry.MENU.get(), ItemRepairerScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer's constructor ignores the provider context, so the method reference only
        // has to match the provider signature.
        event.registerBlockEntityRenderer(ItemRepairerRegistry.BLOCK_ENTITY.get(),
                ItemRepairerRenderer::new);
    }
}
