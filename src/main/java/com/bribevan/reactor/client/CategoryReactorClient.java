/*
 * Registers the reactor's client pieces on the mod event bus during client startup: the screen
 * factory for the reactor menu type, the block entity renderer, and, at client setup, the static
 * tick hook on the block entity that routes each of its client ticks into CategoryReactorEffects.
 */
package com.bribevan.reactor.client;

import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-only registration for the category reactor: screen, renderer and client tick hook. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CategoryReactorClient {

    private CategoryReactorClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Whenever the client opens this menu type, a CategoryReactorScreen is built from the
        // menu, the player inventory and the title.
        event.register(CategoryReactorRegistry.MENU.get(), CategoryReactorScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(CategoryReactorRegistry.BLOCK_ENTITY.get(),
                CategoryReactorRenderer::new);
    }

    /**
     * Runs once at client setup, and because the hook field is static, this single assignment
     * serves every reactor block entity.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Hooks the client-side effects into the block entity's client tick.
        CategoryReactorBlockEntity.clientTickHook = CategoryReactorEffects::tick;
    }
}
