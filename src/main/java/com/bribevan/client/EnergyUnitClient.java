package com.bribevan.client;

import com.bribevan.energy.EnergyMath;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only registration for the Energy Units' {@code energy} item
 * property, registered for every tier using the shared {@link EnergyMath} rule.
 */
@EventBusSubscriber(modid = "bribevan", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EnergyUnitClient {
    private EnergyUnitClient() { }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup can run off the main thread; enqueueWork defers the registration to the
        // main thread.
        event.enqueueWork(() -> {
            for (EnergyUnitItem unit : new EnergyUnitItem[]{
                    ModItems.ENERGY_UNIT.get(),
                    ModItems.ENERGY_UNIT_HIGH.get(),
                    ModItems.ENERGY_UNIT_MEGA.get()
            }) {
                // Charge state derived from the stack's stored energy and capacity.
                ItemProperties.register(unit,
                        ResourceLocation.fromNamespaceAndPath("bribevan", "energy"),
                        (stack, level, entity, seed) ->
                                EnergyMath.chargeState(EnergyUnitItem.getEnergy(stack), EnergyUnitItem.capacityOf(stack)));
            }
        });
    }
}
