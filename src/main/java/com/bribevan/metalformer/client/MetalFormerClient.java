/*
 * Registers, on the client's mod event bus only, the screen for the Metal Former menu type, so a
 * menu the server opens for that type is shown as MetalFormerScreen.
 */
package com.bribevan.metalformer.client;

import com.bribevan.metalformer.MetalFormerRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MetalFormerClient {
    private MetalFormerClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(MetalFormerRegistry.MENU.get(), MetalFormerScreen::new);
    }
}
