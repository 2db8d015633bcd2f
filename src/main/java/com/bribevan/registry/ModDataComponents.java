/*
 * Registers three item data component types in the bribevan namespace through one deferred
 * register: an integer energy amount, a stored fluid and a category resource id. Each type gets a
 * codec for saving and a stream codec for network sync. The holders resolve only after register
 * has attached the deferred register to the mod event bus and registration has run.
 */
package com.bribevan.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item data components: each is saved with the stack and synced to clients.
 */
public final class ModDataComponents {

    /**
     * This field must come before the holder fields, because static initialisers run in
     * declaration order and each holder calls COMPONENTS.register.
     */
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "bribevan");

    private ModDataComponents() {
    }

    /** Stored energy of energy units and the portable developer. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY =
            COMPONENTS.register("energy", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /** Fluid carried by a broken imag container or phase tank. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> STORED_FLUID =
            COMPONENTS.register("stored_fluid", () -> DataComponentType.<SimpleFluidContent>builder()
                    .persistent(SimpleFluidContent.CODEC)
                    .networkSynchronized(SimpleFluidContent.STREAM_CODEC)
                    .build());

    /** Ability category id of an induction factor. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> CATEGORY =
            COMPONENTS.register("category", () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC)
                    .build());

    public static void register(IEventBus modEventBus) {
        // Must be called while the mod is being built, before the registry events fire; otherwise
        // none of these components exist and get() on a holder fails.
        COMPONENTS.register(modEventBus);
    }
}
