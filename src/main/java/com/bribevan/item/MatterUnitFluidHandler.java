package com.bribevan.item;

import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Fluid capability of a matter unit: exactly 1000 mB of phase liquid or nothing. Filling or
 * draining swaps the container to the other variant, and only a single unit is ever handled.
 */
public class MatterUnitFluidHandler implements IFluidHandlerItem {

    private static final int CAPACITY = 1000;

    private ItemStack container;

    public MatterUnitFluidHandler(ItemStack container) {
        this.container = container;
    }

    private boolean isFilled() {
        return container.is(ModItems.MATTER_UNIT_PHASE_LIQUID.get());
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return isFilled() ? new FluidStack(ModFluids.PHASE_LIQUID.get(), CAPACITY) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        return CAPACITY;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return stack.is(ModFluids.PHASE_LIQUID.get());
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // A stack of several units filled as one would turn 1000 mB into several full units.
        if (container.getCount() != 1 || isFilled() || resource.getAmount() < CAPACITY
                || !isFluidValid(0, resource)) {
            return 0;
        }
        if (action.execute()) {
            container = new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get());
        }
        return CAPACITY;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return isFluidValid(0, resource) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || !isFilled() || maxDrain < CAPACITY) {
            return FluidStack.EMPTY;
        }
        if (action.execute()) {
            container = new ItemStack(ModItems.MATTER_UNIT.get());
        }
        return new FluidStack(ModFluids.PHASE_LIQUID.get(), CAPACITY);
    }
}
