package com.bribevan.energy;

import java.util.function.Function;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Capability registration helpers for {@code RegisterCapabilitiesEvent}.
 */
public final class EnergyCapabilities {

    private EnergyCapabilities() {
    }

    /** Exposes a block energy storage to any side of the given block-entity type. */
    public static <T extends BlockEntity> void registerBlock(RegisterCapabilitiesEvent event,
                                                             BlockEntityType<T> type,
                                                             Function<T, IEnergyStorage> storage) {
        // The side is ignored, so every face, and a null side, gets the same storage.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type,
                (be, side) -> storage.apply(be));
    }

    /** Exposes the Railgun-specific direct-charge capability for the given block-entity type. */
    public static <T extends BlockEntity> void registerDirect(RegisterCapabilitiesEvent event,
                                                              BlockEntityType<T> type,
                                                              Function<T, DirectChargeable> charger) {
        // The context is Void and is ignored.
        event.registerBlockEntity(DirectChargeable.BLOCK, type,
                (be, ctx) -> charger.apply(be));
    }
}
