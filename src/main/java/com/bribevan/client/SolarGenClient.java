/*
 * Makes client-only registrations on the mod event bus: screen factories for the solar generator
 * and music menus, and the block entity renderer for the cat engine.
 */
package com.bribevan.client;

import com.bribevan.client.music.MusicScreen;
import com.bribevan.client.screen.SolarGenScreen;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SolarGenClient {
    private SolarGenClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.SOLAR_GEN.get(),
                (menu, inventory, title) -> new SolarGenScreen(menu, inventory, title));
        // The music menu is bound by a constructor reference, so MusicScreen needs a constructor
        // that takes the menu, the inventory and the title.
        event.register(ModMenus.MUSIC.get(), MusicScreen::new);
    }

    /** Block entity renderer of the cat engine. */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.CAT_ENGINE.get(), CatEngineRenderer::new);
    }
}
