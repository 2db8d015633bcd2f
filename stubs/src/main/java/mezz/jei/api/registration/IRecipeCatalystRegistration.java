// Stand-in for the host (JEI): where a plug-in names the items that craft a category's recipes.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemLike item, RecipeType<?>... types);
}
