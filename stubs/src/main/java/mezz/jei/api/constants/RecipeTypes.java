// Stand-in for the host (JEI): the recipe types of vanilla categories.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    public static final RecipeType<RecipeHolder<BlastingRecipe>> BLASTING =
            RecipeType.createRecipeHolderType(ResourceLocation.withDefaultNamespace("blasting"));

    private RecipeTypes() {}
}
