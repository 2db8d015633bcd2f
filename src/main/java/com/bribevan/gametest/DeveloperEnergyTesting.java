package com.bribevan.gametest;

import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Test-only helpers that charge the developer blocks and item to full capacity.
 */
final class DeveloperEnergyTesting {

    private DeveloperEnergyTesting() {}

    /** Charges the developer at {@code origin} to its full capacity. */
    static void fill(ServerLevel level, BlockPos origin) {
        if (level.getBlockEntity(origin) instanceof DeveloperBlockEntity be) {
            // Fills to the block entity's own maximum, so it works for any developer type.
            be.getEnergy().setEnergy(be.getEnergy().getMaxEnergyStored());
        } else {
            // Fails loudly, because a missing entity would otherwise leave a test running with no
            // energy.
            throw new IllegalStateException("developer block entity missing at " + origin);
        }
    }

    /** A portable developer charged to its full capacity. */
    static ItemStack chargedPortable() {
        // Uses the item's CAPACITY constant, so the charge follows any change to capacity.
        return DeveloperPortableItem.withEnergy(
                new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), DeveloperPortableItem.CAPACITY);
    }
}
