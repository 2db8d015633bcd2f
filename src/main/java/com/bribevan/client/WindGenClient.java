/*
 * Registers the wind generator's client-side parts on the mod event bus, only on the physical
 * client. Each handler answers one registration event and shares no state with the others: menu
 * types get screen constructors, the main block entity type gets WindGenFanRenderer, and FAN_MODEL
 * is added as an extra model. The registry holders are resolved with get() inside the handlers, so
 * their entries must already exist when these events fire.
 */
package com.bribevan.client;

import com.bribevan.client.screen.WindGenBaseScreen;
import com.bribevan.client.screen.WindGenMainScreen;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only wiring for the WindGen: container menu screens, the fan renderer and the fan model.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WindGenClient {

    private WindGenClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each factory is called with the menu, player inventory and title whenever a menu of that
        // type is opened on this client.
        event.register(ModMenus.WINDGEN_BASE.get(),
                (menu, playerInventory, title) -> new WindGenBaseScreen(menu, playerInventory, title));
        event.register(ModMenus.WINDGEN_MAIN.get(),
                (menu, playerInventory, title) -> new WindGenMainScreen(menu, playerInventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.WINDGEN_MAIN.get(), WindGenFanRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // The fan model is not a block-state model, so it has to be registered here for
        // getModelManager().getModel(FAN_MODEL) in the renderer to find it baked.
        event.register(WindGenFanRenderer.FAN_MODEL);
    }
}
