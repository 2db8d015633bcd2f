package com.bribevan.client.entity;

import com.bribevan.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Registers entity renderers and the hook's standalone models on the mod bus.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EntityRenderers {
    private EntityRenderers() { }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Each coin, silbarn, magnetic-block and hook entity type is bound to its renderer
        // factory, called with the provider context.
        event.registerEntityRenderer(ModEntities.COIN.get(), CoinRenderer::new);
        event.registerEntityRenderer(ModEntities.SILBARN.get(), SilbarnRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGNETIC_BLOCK.get(), MagneticBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.MAG_HOOK.get(), MagHookRenderer::new);
    }

    /** Loads the hook's flying and stuck models as standalone models so the
     * entity renderer can fetch them. */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Models used by no block or item are only baked if registered here. Otherwise getModel
        // returns the missing model.
        event.register(MagHookRenderer.FLYING_MODEL);
        event.register(MagHookRenderer.STUCK_MODEL);
    }
}
