package com.bribevan.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Neighbor push for producers: pushes energy to adjacent energy-storage capabilities up to a
 * per-call budget.
 */
public final class EnergyPush {

    private EnergyPush() {
    }

    /**
     * Pushes up to {@code rate} IF from {@code source} to capability neighbors (any face),
     * simulating first so a full neighbor never drains the battery. Returns the amount moved.
     */
    public static int toNeighbors(Level level, BlockPos pos, IEnergyStorage source, int rate) {
        int remaining = rate;
        for (Direction dir : Direction.values()) {
            // Stops once the budget is spent or the source is empty, skipping further neighbour
            // lookups.
            if (remaining <= 0 || source.getEnergyStored() <= 0) {
                break;
            }
            IEnergyStorage neighbor = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    pos.relative(dir), dir.getOpposite());
            if (neighbor == null) {
                continue;
            }
            // Each neighbour receives only what remains of the budget, so faces earlier in
            // Direction.values() are served first.
            remaining -= BatterySlot.transfer(source, neighbor, remaining);
        }
        // This is the total moved across all faces, never more than rate.
        return rate - remaining;
    }
}
