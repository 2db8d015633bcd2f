package com.bribevan.item;

import com.bribevan.energy.EnergyMath;
import com.bribevan.registry.ModDataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A portable battery. Its charge lives in the stack's ENERGY component; a stack without it is
 * empty, so freshly crafted units carry no component.
 */
public class EnergyUnitItem extends Item {

    private final int capacity;
    private final int transfer;

    public EnergyUnitItem(Properties properties) {
        this(properties, 10000, 20);
    }

    public EnergyUnitItem(Properties properties, int capacity, int transfer) {
        super(properties);
        this.capacity = capacity;
        this.transfer = transfer;
    }

    public static int getEnergy(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.ENERGY.get(), 0);
    }

    public static int capacityOf(ItemStack stack) {
        return stack.getItem() instanceof EnergyUnitItem unit ? unit.capacity : 0;
    }

    /** Sets the charge, clamped to the unit's capacity, and returns the same stack. */
    public static ItemStack withEnergy(ItemStack stack, int energy) {
        stack.set(ModDataComponents.ENERGY.get(), Math.max(0, Math.min(energy, capacityOf(stack))));
        return stack;
    }

    /** Receives and extracts at most the unit's transfer rate per call. */
    public static IEnergyStorage createStorage(ItemStack stack) {
        int transfer = stack.getItem() instanceof EnergyUnitItem unit ? unit.transfer : 0;
        return new ComponentEnergyStorage(stack, ModDataComponents.ENERGY.get(), capacityOf(stack), transfer);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return EnergyMath.barWidth(getEnergy(stack), capacityOf(stack), 13);
    }
}
