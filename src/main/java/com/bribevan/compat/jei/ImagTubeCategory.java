/*
 * JEI recipe category for Imag-Tube transmutation recipes: an item ingredient, with optional phase
 * liquid, gives an item result. setRecipe lays out the same slot grid as the Imag-Fusor category
 * but adds the liquid slot only when the recipe uses liquid. draw paints the arrow and text
 * readouts, taking the energy from the recipe as a total rather than a per-tick rate. An
 * ArrowCache owned by the instance keeps one animated arrow per time value.
 */
package com.bribevan.compat.jei;

import com.bribevan.imagtube.ImagTransmutationRecipe;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.registry.ModFluids;

import java.util.Arrays;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The Imag-Tube: ingredient + optional phase liquid → result, after energy is spent. */
public class ImagTubeCategory implements IRecipeCategory<RecipeHolder<ImagTransmutationRecipe>> {

    /**
     * Built from the tube's registered recipe type id, so only RecipeHolder values of that type
     * reach this category.
     */
    public static final RecipeType<RecipeHolder<ImagTransmutationRecipe>> TYPE =
            RecipeType.createRecipeHolderType(ImagTubeRegistry.RECIPE_TYPE.getId());

    /**
     * Same 116×54 canvas as the fusor, so both categories line up alike in JEI.
     */
    private static final int WIDTH = 116;
    private static final int HEIGHT = 54;
    private static final int TEXT_COLOR = 0xFF808080;

    private final IDrawable icon;
    private final ArrowCache arrows;

    public ImagTubeCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ImagTubeRegistry.ITEM.get());
        // The per-category cache means arrows are shared only among tube recipes.
        this.arrows = new ArrowCache(gui);
    }

    @Override
    public RecipeType<RecipeHolder<ImagTransmutationRecipe>> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.bribevan.imag_tube");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<ImagTransmutationRecipe> holder, IFocusGroup focuses) {
        ImagTransmutationRecipe recipe = holder.value();
        // The ingredient is expanded into its matching stacks, which JEI cycles through in the one
        // input slot.
        builder.addSlot(RecipeIngredientRole.INPUT, 1, 1)
                .setStandardSlotBackground()
                .addItemStacks(Arrays.asList(recipe.ingredient().getItems()));
        // Recipes with a liquid amount of zero or less get no fluid slot, so JEI does not list
        // phase liquid as an input for them.
        if (recipe.liquid() > 0) {
            // The gauge capacity equals the amount, so it renders full; false hides the capacity
            // from the tooltip.
            builder.addSlot(RecipeIngredientRole.INPUT, 1, 27)
                    .setStandardSlotBackground()
                    .setFluidRenderer(recipe.liquid(), false, 16, 16)
                    .addFluidStack(ModFluids.PHASE_LIQUID.get(), recipe.liquid());
        }
        // Placed at x 63, to the right of the arrow drawn at x 28.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 63, 14)
                .setOutputSlotBackground()
                .addItemStack(recipe.result());
    }

    @Override
    public void draw(RecipeHolder<ImagTransmutationRecipe> holder, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        ImagTransmutationRecipe recipe = holder.value();
        // One arrow per distinct time comes from the shared cache; the cache treats times below 1
        // as 1.
        arrows.get(recipe.time()).draw(graphics, 28, 15);

        Font font = Minecraft.getInstance().font;
        // This line is drawn for every recipe, including those without a liquid slot.
        graphics.drawString(font, Component.translatable("jei.bribevan.liquid", recipe.liquid()),
                21, 33, TEXT_COLOR, false);
        Component time = ArrowCache.seconds(recipe.time());
        // x is WIDTH minus the text width, so the readout ends flush with the right edge on the
        // bottom line.
        graphics.drawString(font, time, WIDTH - font.width(time), 44, TEXT_COLOR, false);
        // recipe.energy() is already a total, so unlike the fusor there is no multiplication by
        // time.
        graphics.drawString(font, ArrowCache.energy(recipe.energy()), 0, 44, TEXT_COLOR, false);
    }
}
