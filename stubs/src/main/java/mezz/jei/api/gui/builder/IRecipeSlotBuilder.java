// Stand-in for the host (JEI): one slot of a recipe layout and the ingredients it shows.
package mezz.jei.api.gui.builder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setStandardSlotBackground();
    IRecipeSlotBuilder setOutputSlotBackground();
    IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height);
    IRecipeSlotBuilder addIngredients(Ingredient ingredient);
    IRecipeSlotBuilder addItemStack(ItemStack stack);
    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);
    IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount);
}
