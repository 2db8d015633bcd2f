/*
 * Registers, on the client only, the factory that builds an AbilityInterfererScreen whenever the
 * interferer's menu type is opened.
 */
package com.bribevan.interferer.client;

import com.bribevan.interferer.InterfererRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-only bindings — the screen for the interferer's menu. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class InterfererClient {

    private InterfererClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each opening of the menu creates a new screen, so screen state such as scroll and
        // pending name does not carry over between openings.
        event.register(InterfererRegistry.MENU.get(),
                (menu, inventory, title) -> new AbilityInterfererScreen(menu, inventory, title));
    }
}
