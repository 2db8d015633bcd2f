// Stand-in for the host (JEI): what a recipe slot's ingredients are to the recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
