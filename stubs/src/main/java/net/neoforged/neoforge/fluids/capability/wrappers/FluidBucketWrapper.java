// Stand-in for NeoForge: the fluid handler of a vanilla bucket (empty or one bucket of its fluid).
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidBucketWrapper implements IFluidHandlerItem {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        // A milk bucket is not a BucketItem, so it holds nothing in this stub. NeoForge reports
        // milk for it when its milk fluid is enabled.
        if (container.getItem() instanceof BucketItem bucket && bucket.getFluid() != Fluids.EMPTY) {
            return new FluidStack(bucket.getFluid(), FluidType.BUCKET_VOLUME);
        }
        return FluidStack.EMPTY;
    }

    protected void setFluid(FluidStack stack) {
        if (stack.isEmpty()) {
            container = new ItemStack(Items.BUCKET);
        } else {
            container = new ItemStack(bucketFor(stack.getFluid()));
        }
    }

    private static Item bucketFor(Fluid fluid) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem b && b.getFluid() == fluid) return item;
        }
        return Items.AIR;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return bucketFor(stack.getFluid()) != Items.AIR;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME || !getFluid().isEmpty()
                || !isFluidValid(0, resource)) return 0;
        if (action.execute()) setFluid(resource);
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluid = getFluid();
        if (!fluid.isEmpty() && FluidStack.isSameFluidSameComponents(fluid, resource)) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return fluid;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluid = getFluid();
        if (!fluid.isEmpty()) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return fluid;
        }
        return FluidStack.EMPTY;
    }
}
