// Stand-in for the host (Minecraft): the fluid in a block space, with its amount.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class FluidState {
    final Fluid fluid;
    final int amount;
    final boolean source;

    /**
     * Each state is a new object here, so equal states are not the same instance, unlike
     * Minecraft, which shares states and compares them by identity.
     */
    public FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmptyFluid();
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && fluid.is(tag);
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    public FluidType getFluidType() {
        return fluid.getFluidType();
    }
}
