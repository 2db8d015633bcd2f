// Stand-in for the host (JEI): a recipe category: its type, title, icon, size, slots and drawing.
package mezz.jei.api.recipe.category;

import javax.annotation.Nullable;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
    Component getTitle();
    @Nullable IDrawable getIcon();
    int getWidth();
    int getHeight();
    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);
    default void draw(T recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {}
    /**
     * This stub always returns null. JEI's default returns the holder's id when the recipe is a
     * RecipeHolder.
     */
    @Nullable default ResourceLocation getRegistryName(T recipe) { return null; }
}
