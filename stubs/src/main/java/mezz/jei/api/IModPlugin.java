// Stand-in for the host (JEI): a mod's plug-in, called once per registration step.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.resources.ResourceLocation;

/**
 * JEI's IModPlugin also has onRuntimeAvailable and other callbacks absent here.
 */
public interface IModPlugin {
    ResourceLocation getPluginUid();
    default void registerItemSubtypes(ISubtypeRegistration registration) {}
    default void registerCategories(IRecipeCategoryRegistration registration) {}
    default void registerRecipes(IRecipeRegistration registration) {}
    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {}
    default void registerGuiHandlers(IGuiHandlerRegistration registration) {}
}
