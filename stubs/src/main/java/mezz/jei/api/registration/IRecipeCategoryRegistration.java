// Stand-in for the host (JEI): where a plug-in adds its recipe categories.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoryRegistration {
    IJeiHelpers getJeiHelpers();
    void addRecipeCategories(IRecipeCategory<?>... categories);
}
