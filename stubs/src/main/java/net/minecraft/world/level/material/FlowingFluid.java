// Stand-in for the host (Minecraft): a fluid with a source and a flowing form.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public Fluid getFlowing() {
        return this;
    }

    public Fluid getSource() {
        return this;
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, false);
    }
}
