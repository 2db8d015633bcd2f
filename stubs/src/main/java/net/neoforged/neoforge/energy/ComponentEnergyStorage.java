// Stand-in for NeoForge: an energy buffer kept in an item stack's int data component.
package net.neoforged.neoforge.energy;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public class ComponentEnergyStorage implements IEnergyStorage {
    protected final ItemStack parent;
    protected final DataComponentType<Integer> energyComponent;
    protected final int capacity;
    protected final int maxReceive;
    protected final int maxExtract;

    public ComponentEnergyStorage(ItemStack parent, DataComponentType<Integer> energyComponent, int capacity, int maxReceive, int maxExtract) {
        this.parent = parent;
        this.energyComponent = energyComponent;
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
    }

    public ComponentEnergyStorage(ItemStack parent, DataComponentType<Integer> energyComponent, int capacity, int maxTransfer) {
        this(parent, energyComponent, capacity, maxTransfer, maxTransfer);
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive() || toReceive <= 0) return 0;
        int energy = getEnergyStored();
        int n = Math.max(0, Math.min(capacity - energy, Math.min(maxReceive, toReceive)));
        if (!simulate && n > 0) setEnergy(energy + n);
        return n;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract() || toExtract <= 0) return 0;
        int energy = getEnergyStored();
        int n = Math.min(energy, Math.min(maxExtract, toExtract));
        if (!simulate && n > 0) setEnergy(energy - n);
        return n;
    }

    @Override
    public int getEnergyStored() {
        int raw = parent.getOrDefault(energyComponent, 0);
        return Math.max(0, Math.min(capacity, raw));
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

    protected void setEnergy(int energy) {
        parent.set(energyComponent, Math.max(0, Math.min(capacity, energy)));
    }
}
