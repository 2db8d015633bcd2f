/*
 * Shows a precision assembly recipe in JEI as three stacked stages, each with a 3x3 input grid, an
 * output slot, a timed arrow and cost text. setRecipe places the slots for stage s at a vertical
 * offset of s times ROW_H, and draw renders arrows, labels and separators at the same offsets, so
 * both loops must keep the same geometry. Stages are chained through piece items built from the
 * recipe id and a stage index: the piece a stage outputs reappears as the 'P' input of the next
 * stage. Arrow drawables come from an ArrowCache looked up by stage time.
 */
package com.bribevan.compat.jei;

import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.AssemblyStage;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI category that draws a three-stage precision assembly recipe: three
 * {@code 3x3} input grids, one per stage, each with its own output slot.
 * A {@code P} in a stage's pattern is shown as the previous stage's piece
 * ({@link AssemblyPieceItem}); the last stage outputs the recipe result.
 * Each stage's energy, liquid cost and processing time are drawn alongside.
 */
public class PrecisionAssemblerCategory implements IRecipeCategory<RecipeHolder<PrecisionAssemblyRecipe>> {
    
    public static final RecipeType<RecipeHolder<PrecisionAssemblyRecipe>> TYPE =
            RecipeType.createRecipeHolderType(PrecisionAssemblerRegistry.RECIPE_TYPE.getId());

    /** Vertical distance from one stage's origin to the next. */
    private static final int ROW_H = 58;
    private static final int WIDTH = 196;
    /** Arrow between the input grid and the output slot. */
    private static final int ARROW_X = 60;
    /**
     * The grid spans x 1 to 54 (three 18-pixel slots from x 1), so the output column starts after
     * the arrow.
     */
    private static final int OUT_X = 88;
    /**
     * The output slot spans 88 to 106, which leaves a gap before the text column.
     */
    private static final int TEXT_X = 114;
    private static final int TEXT_COLOR = 0xFF808080;

    private final IDrawable icon;
    private final ArrowCache arrows;

    public PrecisionAssemblerCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(PrecisionAssemblerRegistry.PRECISION_ASSEMBLER.get());
        this.arrows = new ArrowCache(gui);
    }

    @Override public RecipeType<RecipeHolder<PrecisionAssemblyRecipe>> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("block.bribevan.precision_assembler"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return WIDTH; }
    /**
     * Three rows of 58 make 174, and taking off 3 gives 171, which trims the padding below the
     * last stage because no separator is drawn there.
     */
    @Override public int getHeight() { return ROW_H * 3 - 3; }

    @Override
    public ResourceLocation getRegistryName(RecipeHolder<PrecisionAssemblyRecipe> holder) {
        return holder.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<PrecisionAssemblyRecipe> holder, IFocusGroup focuses) {
        PrecisionAssemblyRecipe recipe = holder.value();

        for (int s = 0; s < 3; s++) {
            AssemblyStage stage = recipe.stage(s);
            int top = s * ROW_H;

            // 3x3 stage-input grid.
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    IRecipeSlotBuilder slot = builder
                            .addSlot(RecipeIngredientRole.INPUT, 1 + c * 18, top + 1 + r * 18)
                            .setStandardSlotBackground();
                    // Cells outside the stage's height or width read as blank, so a pattern
                    // smaller than 3x3 fills the top-left of the grid and leaves the other slots
                    // empty.
                    char ch = (r < stage.height() && c < stage.width())
                            ? stage.pattern().get(r).charAt(c) : ' ';
                    // 'P' is checked before the key, so it never needs a key entry. Stage s shows
                    // the piece of(id, s), and stage s-1 outputs that same piece as of(id,
                    // (s-1)+1). For example, stage 1's P matches stage 0's output.
                    if (ch == 'P') {
                        // The previous stage's piece.
                        slot.addItemStack(AssemblyPieceItem.of(holder.id(), s));
                    } else if (ch != ' ') {
                        Ingredient ing = stage.key().get(ch);
                        // A character that has no key entry leaves its slot empty instead of
                        // failing.
                        if (ing != null) {
                            // Every matching stack is added, so JEI cycles through the
                            // ingredient's alternatives in this one slot.
                            slot.addItemStacks(List.of(ing.getItems()));
                        }
                    }
                }
            }

            // This stage's product: the piece used by the next stage,
            // or the recipe result for the last stage.
            ItemStack product = s == 2
                    ? recipe.result() : AssemblyPieceItem.of(holder.id(), s + 1);
            // top + 19 lines the output up with the grid's middle row, which starts at top + 1 +
            // 18.
            builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X, top + 19)
                    .setOutputSlotBackground()
                    .addItemStack(product);
        }
    }

    @Override
    public void draw(RecipeHolder<PrecisionAssemblyRecipe> holder, IRecipeSlotsView recipeSlotsView,
                     GuiGraphics gfx, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        PrecisionAssemblyRecipe recipe = holder.value();

        for (int s = 0; s < 3; s++) {
            AssemblyStage stage = recipe.stage(s);
            int top = s * ROW_H;

            // The arrow is drawn beside the middle row, level with the output slot.
            arrows.get(stage.time()).draw(gfx, ARROW_X, top + 20);

            // The stage number is shown 1-based next to the total of 3. It is drawn darker than
            // the cost lines beneath it.
            gfx.drawString(font, Component.translatable(
                    "jei.bribevan.precision_assembler.stage", s + 1, 3),
                    TEXT_X, top + 8, 0xFF404040, false);
            gfx.drawString(font, ArrowCache.energy(stage.energy()), TEXT_X, top + 20, TEXT_COLOR, false);
            gfx.drawString(font, Component.translatable("jei.bribevan.liquid", stage.liquid()),
                    TEXT_X, top + 30, TEXT_COLOR, false);
            gfx.drawString(font, ArrowCache.seconds(stage.time()), TEXT_X, top + 40, TEXT_COLOR, false);

            if (s < 2) {
                // This draws a one-pixel translucent line at top + 55 between stages. It is
                // skipped after the last stage, which matches the -3 in getHeight.
                gfx.fill(0, top + ROW_H - 3, WIDTH, top + ROW_H - 2, 0x40808080);
            }
        }
    }
}
