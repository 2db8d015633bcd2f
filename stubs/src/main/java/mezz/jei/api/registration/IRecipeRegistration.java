// Stand-in for the host (JEI): where a plug-in adds recipes and ingredient notes.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);
    void addIngredientInfo(ItemLike item, Component... lines);
    <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines);
}
