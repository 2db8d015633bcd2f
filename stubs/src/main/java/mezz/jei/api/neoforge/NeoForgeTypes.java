// Stand-in for the host (JEI): the ingredient type of fluid stacks.
package mezz.jei.api.neoforge;

import mezz.jei.api.ingredients.IIngredientType;

import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeTypes {
    public static final IIngredientType<FluidStack> FLUID_STACK = () -> FluidStack.class;

    private NeoForgeTypes() {}
}
