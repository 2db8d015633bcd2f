// Stand-in for NeoForge: an energy buffer with capacity and transfer limits.
package net.neoforged.neoforge.energy;

/**
 * Lacks NeoForge's constructors: every field starts at zero, so nothing transfers until a subclass
 * sets capacity and limits.
 */
public class EnergyStorage implements IEnergyStorage {
    protected int energy;
    protected int capacity;
    protected int maxReceive;
    protected int maxExtract;

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive() || toReceive <= 0) return 0;
        int n = Math.min(capacity - energy, Math.min(maxReceive, toReceive));
        if (!simulate) energy += n;
        return n;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract() || toExtract <= 0) return 0;
        int n = Math.min(energy, Math.min(maxExtract, toExtract));
        if (!simulate) energy -= n;
        return n;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    @Override
    public boolean canReceive() {
        return maxReceive > 0;
    }
}
