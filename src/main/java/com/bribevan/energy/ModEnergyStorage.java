/*
 * Holds a machine's energy as an int between 0 and capacity and exposes it through NeoForge's
 * IEnergyStorage. Outside callers go through receiveEnergy and extractEnergy, which cap each
 * request at maxReceive or maxExtract and then use addEnergy and consumeEnergy. The machine calls
 * those two methods, and tryConsume and setEnergy, directly with no rate cap. Every path except
 * load clamps the amount and then runs onChanged; load writes the saved value without the
 * callback.
 */
package com.bribevan.energy;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A machine's energy buffer: one-way to the outside (receiver or provider), while the machine
 * itself adds and consumes freely. {@code onChanged} runs once per real change.
 */
public class ModEnergyStorage implements IEnergyStorage {

    private final int capacity;
    private final int maxReceive;
    private final int maxExtract;
    private final Runnable onChanged;
    private int energy;

    private ModEnergyStorage(int capacity, int maxReceive, int maxExtract, Runnable onChanged) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
        this.onChanged = onChanged;
    }

    /**
     * With maxExtract 0, extractEnergy always returns 0 and canExtract is false, so outside pulls
     * get nothing.
     */
    public static ModEnergyStorage receiver(int capacity, int maxReceive, Runnable onChanged) {
        return new ModEnergyStorage(capacity, maxReceive, 0, onChanged);
    }

    public static ModEnergyStorage provider(int capacity, int maxExtract, Runnable onChanged) {
        return new ModEnergyStorage(capacity, 0, maxExtract, onChanged);
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        // A negative request ends up as 0, because addEnergy floors the amount at 0.
        return addEnergy(Math.min(toReceive, maxReceive), simulate);
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return consumeEnergy(Math.min(toExtract, maxExtract), simulate);
    }

    public int addEnergy(int amount, boolean simulate) {
        // Clamping to the space before adding keeps Integer.MAX_VALUE from overflowing.
        int added = Math.max(0, Math.min(amount, getSpace()));
        if (!simulate && added > 0) {
            energy += added;
            onChanged.run();
        }
        return added;
    }

    public int consumeEnergy(int amount, boolean simulate) {
        // Example: with 300 stored, asking for 500 removes 300, and a negative amount removes
        // nothing.
        int removed = Math.max(0, Math.min(amount, energy));
        if (!simulate && removed > 0) {
            energy -= removed;
            onChanged.run();
        }
        return removed;
    }

    public boolean tryConsume(int amount) {
        // All or nothing. With 300 stored, tryConsume(500) returns false and takes nothing. A zero
        // or negative amount returns true and changes nothing.
        if (amount > energy) {
            return false;
        }
        consumeEnergy(amount, false);
        return true;
    }

    public void setEnergy(int value) {
        int clamped = Math.max(0, Math.min(value, capacity));
        if (clamped != energy) {
            energy = clamped;
            onChanged.run();
        }
    }

    public int getSpace() {
        return EnergyMath.space(energy, capacity);
    }

    public boolean isFull() {
        return energy >= capacity;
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

    public void save(CompoundTag tag, String key, HolderLookup.Provider registries) {
        tag.putInt(key, energy);
    }

    public void load(CompoundTag tag, String key, HolderLookup.Provider registries) {
        // Clamps a saved value that is out of range for the current capacity. No onChanged is run
        // while loading.
        energy = Math.max(0, Math.min(tag.getInt(key), capacity));
    }
}
