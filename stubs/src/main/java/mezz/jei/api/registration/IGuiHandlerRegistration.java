// Stand-in for the host (JEI): where a plug-in adds screen areas that open categories.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

public interface IGuiHandlerRegistration {
    void addRecipeClickArea(Class<?> screenClass, int x, int y, int width, int height, RecipeType<?>... types);
}
