package com.bribevan.energy;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Railgun-specific direct-charging block capability, queried without a side context.
 */
@FunctionalInterface
public interface DirectChargeable {

    /**
     * A Void capability takes no side or other context. Its id must be unique among block
     * capabilities.
     */
    BlockCapability<DirectChargeable, Void> BLOCK = BlockCapability.createVoid(
            ResourceLocation.fromNamespaceAndPath("bribevan", "direct_chargeable"),
            DirectChargeable.class);

    /**
     * Offers {@code amount} IF; returns the amount accepted. When {@code simulate} is true
     * nothing should be modified.
     */
    int chargeDirect(int amount, boolean simulate);

    @Nullable
    static DirectChargeable find(Level level,
                                 BlockPos pos) {
        // Returns null when the block at pos does not provide this capability.
        return level.getCapability(BLOCK, pos, null);
    }
}
