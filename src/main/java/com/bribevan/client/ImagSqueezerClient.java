/*
 * Registers, only on the client and on the mod event bus, the factory that builds an
 * ImagSqueezerScreen whenever a menu of the IMAG_SQUEEZER type opens for this player.
 */
package com.bribevan.client;

import com.bribevan.client.screen.ImagSqueezerScreen;
import com.bribevan.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ImagSqueezerClient {
    private ImagSqueezerClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.IMAG_SQUEEZER.get(),
                (menu, inventory, title) -> new ImagSqueezerScreen(menu, inventory, title));
    }
}
