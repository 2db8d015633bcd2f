/*
 * Binds the foundry's menu type to SmeltingFoundryScreen on the client only, running automatically
 * on the mod bus through the subscriber annotation.
 */
package com.bribevan.foundry.client;

import com.bribevan.foundry.SmeltingFoundryRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registers the Smelting Foundry menu screen.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SmeltingFoundryClient {

    private SmeltingFoundryClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // MENU.get() resolves here because screens register after menu types exist.
        event.register(SmeltingFoundryRegistry.MENU.get(), SmeltingFoundryScreen::new);
    }
}
