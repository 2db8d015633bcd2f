/*
 * JEI category for the Metal Former, fed MetalFormerDisplay records instead of registry recipe
 * holders. Its type is made from a fixed namespace, path and the record class, so the JEI plugin
 * must build and register the displays itself. setRecipe places one cycling input slot and the
 * output on the row at ROW_Y. draw adds the mode badge and name on the top line, the arrow on the
 * slot row, energy below, and the time with an optional smelting note on the last line. HEIGHT is
 * 60, taller than the other categories, to fit that extra line.
 */
package com.bribevan.compat.jei;

import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRegistry;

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
import net.minecraft.resources.ResourceLocation;

/**
 * The Metal Former for JEI: one recipe per {@link MetalFormerDisplay}.
 */
public class MetalFormerCategory implements IRecipeCategory<MetalFormerDisplay> {

    /**
     * Keyed by the record class rather than a recipe type id, because displays are not registry
     * recipes.
     */
    public static final RecipeType<MetalFormerDisplay> TYPE =
            RecipeType.create("bribevan", "metal_former", MetalFormerDisplay.class);

    private static final int WIDTH = 116;
    private static final int HEIGHT = 60;
    private static final int TEXT_COLOR = 0xFF808080;
    /**
     * Slots and arrow all use ROW_Y plus 1, so they sit on one line at y 21.
     */
    private static final int ROW_Y = 20;

    private final IDrawable icon;
    private final ArrowCache arrows;

    public MetalFormerCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(MetalFormerRegistry.METAL_FORMER.get());
        // The cache lets displays with the same time share one animated arrow.
        this.arrows = new ArrowCache(gui);
    }

    @Override
    public RecipeType<MetalFormerDisplay> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.bribevan.metal_former");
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
    public void setRecipe(IRecipeLayoutBuilder builder, MetalFormerDisplay recipe, IFocusGroup focuses) {
        // All accepted inputs cycle in the one input slot.
        builder.addSlot(RecipeIngredientRole.INPUT, 1, ROW_Y + 1)
                .setStandardSlotBackground()
                .addItemStacks(recipe.inputs());
        // Same x as the other categories' outputs, so the arrow at x 28 sits between input and
        // output.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 63, ROW_Y + 1)
                .setOutputSlotBackground()
                .addItemStack(recipe.output());
    }

    @Override
    public void draw(MetalFormerDisplay recipe, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        // The mode badge, drawn at 16×16 from its 48×48 texture.
        graphics.blit(modeIcon(recipe.mode()), 0, 0, 16, 16, 0.0F, 0.0F, 48, 48, 48, 48);

        // Mode text starts at x 20, just right of the 16-pixel badge at x 0.
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, Component.translatable("jei.bribevan.metal_former.mode",
                Component.translatable(recipe.mode().translationKey())), 20, 4, TEXT_COLOR, false);
        // The arrow takes the slot row's y, so it lines up with both slots.
        arrows.get(recipe.time()).draw(graphics, 28, ROW_Y + 1);

        // Smelting-derived recipes get a note on the bottom line.
        if (recipe.fromSmelting()) {
            // Drawn at y 51, the same line as the time readout, which is right-aligned so the two
            // sit at opposite ends.
            graphics.drawString(font, Component.translatable("jei.bribevan.metal_former.smelting"),
                    0, 51, TEXT_COLOR, false);
        }
        // The energy line at y 41 sits between the slot row and the bottom line, so it never
        // shares a line with the smelting note.
        graphics.drawString(font, ArrowCache.energy(recipe.energy()), 0, 41, TEXT_COLOR, false);
        Component time = ArrowCache.seconds(recipe.time());
        graphics.drawString(font, time, WIDTH - font.width(time), 51, TEXT_COLOR, false);
    }

    /**
     * The texture path comes from the mode's serialized name, so every mode needs a matching
     * icon_former_ file under the mod's gui textures.
     */
    private static ResourceLocation modeIcon(MetalFormerMode mode) {
        return ResourceLocation.fromNamespaceAndPath("bribevan",
                "textures/gui/metal_former/icon_former_" + mode.getSerializedName() + ".png");
    }
}
