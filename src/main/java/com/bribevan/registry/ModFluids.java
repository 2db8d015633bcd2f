/*
 * Registers the phase liquid's fluid type, which gives light level 8, and its source and flowing
 * fluids through two deferred registers. Both fluids build their properties from one helper that
 * links the type, both fluid holders, the bucket item and the liquid block, so each form can reach
 * the other and its item and block.
 */
package com.bribevan.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The phase liquid: its fluid type, still source and flowing form.
 */
public final class ModFluids {

    /**
     * The fluid type is registered separately because FluidType lives in a NeoForge registry, not
     * the vanilla fluid registry used below.
     */
    private static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "bribevan");
    private static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "bribevan");

    private ModFluids() {
    }

    public static final DeferredHolder<FluidType, FluidType> PHASE_LIQUID_TYPE = FLUID_TYPES.register(
            "phase_liquid", () -> new FluidType(FluidType.Properties.create().lightLevel(8)));

    public static final DeferredHolder<Fluid, Fluid> PHASE_LIQUID = FLUIDS.register(
            "phase_liquid", () -> new BaseFlowingFluid.Source(properties()));

    public static final DeferredHolder<Fluid, Fluid> FLOWING_PHASE_LIQUID = FLUIDS.register(
            "flowing_phase_liquid", () -> new BaseFlowingFluid.Flowing(properties()));

    /** Both forms share these; the suppliers resolve only when the fluid needs them. */
    private static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(PHASE_LIQUID_TYPE, PHASE_LIQUID, FLOWING_PHASE_LIQUID)
                .bucket(ModItems.PHASE_LIQUID_BUCKET)
                .block(ModBlocks.PHASE_LIQUID);
    }

    public static void register(IEventBus modEventBus) {
        // Both registers must be attached, since the fluids' properties point at the type holder.
        FLUID_TYPES.register(modEventBus);
        FLUIDS.register(modEventBus);
    }
}
