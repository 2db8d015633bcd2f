/*
 * JEI recipe category that shows Imag-Fusor recipes: an item ingredient plus phase liquid gives an
 * item result. setRecipe places the two input slots on the left and the output slot at x 63. draw
 * fills the space between them with a progress arrow and text lines for the liquid amount, the
 * time and the total energy. Each instance owns an ArrowCache, so every recipe with the same time
 * shares one animated arrow.
 */
package com.bribevan.compat.jei;

import com.bribevan.crafting.ImagFusorRecipe;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModRecipes;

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

/** The Imag-Fusor: ingredient + phase liquid → result, after a processing time. */
public class ImagFusorCategory implements IRecipeCategory<RecipeHolder<ImagFusorRecipe>> {

    /**
     * Built from the registered recipe type's id, so JEI pairs this category with RecipeHolder
     * values of that type only.
     */
    public static final RecipeType<RecipeHolder<ImagFusorRecipe>> TYPE =
            RecipeType.createRecipeHolderType(ModRecipes.IMAG_FUSOR.getId());

    /**
     * Every slot and text position in setRecipe and draw falls within this 116×54 area, and draw
     * right-aligns the time against WIDTH.
     */
    private static final int WIDTH = 116;
    private static final int HEIGHT = 54;
    private static final int TEXT_COLOR = 0xFF808080;

    private final IDrawable icon;
    private final ArrowCache arrows;

    public ImagFusorCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.IMAG_FUSOR.get());
        // The cache is per category, so arrows are shared only among this category's recipes.
        this.arrows = new ArrowCache(gui);
    }

    @Override
    public RecipeType<RecipeHolder<ImagFusorRecipe>> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.bribevan.imag_fusor");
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
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<ImagFusorRecipe> holder, IFocusGroup focuses) {
        // The holder wraps the recipe; only its value is needed for the layout.
        ImagFusorRecipe recipe = holder.value();
        builder.addSlot(RecipeIngredientRole.INPUT, 1, 1)
                .setStandardSlotBackground()
                .addIngredients(recipe.ingredient());
        // Every fusor recipe gets the liquid slot. The gauge capacity equals the recipe's own
        // amount, so it always renders full at 16×16, and false hides the capacity from the
        // tooltip.
        builder.addSlot(RecipeIngredientRole.INPUT, 1, 27)
                .setStandardSlotBackground()
                .setFluidRenderer(recipe.liquid(), false, 16, 16)
                .addFluidStack(ModFluids.PHASE_LIQUID.get(), recipe.liquid());
        // The output sits at x 63, to the right of the arrow drawn at x 28 in draw.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 63, 14)
                .setOutputSlotBackground()
                .addItemStack(recipe.result());
    }

    /**
     * The energy total is cast to long before multiplying, so 100000 per tick over 30000 ticks
     * gives 3000000000 instead of overflowing an int.
     */
    @Override
    public void draw(RecipeHolder<ImagFusorRecipe> holder, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        ImagFusorRecipe recipe = holder.value();
        // The cache returns the arrow for this time, so the animation lasts as long as the recipe
        // takes.
        arrows.get(recipe.time()).draw(graphics, 28, 15);

        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, Component.translatable("jei.bribevan.liquid", recipe.liquid()),
                21, 33, TEXT_COLOR, false);
        Component time = ArrowCache.seconds(recipe.time());
        // Right-aligned by subtracting the text width from WIDTH: a 30-pixel readout starts at x
        // 86 and ends at the edge.
        graphics.drawString(font, time, WIDTH - font.width(time), 44, TEXT_COLOR, false);
        // Consumed per tick, so the total equals the per-tick rate times the time.
        graphics.drawString(font, ArrowCache.energy((long) recipe.energyPerTick() * recipe.time()),
                0, 44, TEXT_COLOR, false);
    }
}
