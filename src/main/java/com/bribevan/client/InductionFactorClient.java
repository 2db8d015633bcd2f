/*
 * Registers a client item property on the induction factor so its model can choose a texture by
 * category. The property is the position of the stack's category path in TEXTURED plus one, or 0
 * when the category is unlisted or missing.
 */
package com.bribevan.client;

import com.bribevan.item.InductionFactorItem;
import com.bribevan.registry.ModItems;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "bribevan", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class InductionFactorClient {
    private InductionFactorClient() {}

    /** Categories with dedicated textures; everything else maps to 0. */
    private static final List<String> TEXTURED =
            List.of("electromaster", "meltdowner", "teleporter", "vecmanip");

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after setup. Worked values:
        // teleporter gives index 2 + 1 = 3, an unlisted path gives -1 + 1 = 0, and a stack with no
        // category gives 0.
        event.enqueueWork(() -> ItemProperties.register(ModItems.INDUCTION_FACTOR.get(),
                ResourceLocation.fromNamespaceAndPath("bribevan", "factor_category"),
                (stack, level, entity, seed) -> InductionFactorItem.categoryOf(stack)
                        .map(id -> TEXTURED.indexOf(id.getPath()) + 1)
                        .orElse(0)));
    }
}
