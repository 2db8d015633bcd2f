// Stand-in for the host (JEI): loads a plug-in and keeps what it registers (categories, recipes, catalysts, notes, click areas).
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public class RecordingJei implements ISubtypeRegistration, IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration, IJeiHelpers, IGuiHelper {
    public record Info(Object ingredient, IIngredientType<?> type, List<Component> lines) {}
    public record ClickArea(Class<?> screenClass, int x, int y, int width, int height, List<RecipeType<?>> types) {}
    public record Drawable(int width, int height, Object content) implements IDrawableAnimated {
        /**
         * Draws nothing; the width, height and content only record what was asked for, whereas
         * JEI's drawables render.
         */
        @Override public void draw(GuiGraphics graphics, int x, int y) {}
    }

    public record Slot(RecipeIngredientRole role, int x, int y, List<Object> ingredients) implements IRecipeSlotBuilder {
        /**
         * This setter and the next two ignore their arguments and only return this slot, whereas
         * JEI's builder applies them to the slot's look.
         */
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { return this; }
        @Override public IRecipeSlotBuilder setOutputSlotBackground() { return this; }
        @Override public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) { return this; }
        @Override public IRecipeSlotBuilder addIngredients(Ingredient ingredient) { return addItemStacks(List.of(ingredient.getItems())); }
        @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) { ingredients.add(stack); return this; }
        @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) { ingredients.addAll(stacks); return this; }
        /**
         * NeoForge's FluidStack takes an int amount, so the long is narrowed here and amounts
         * above Integer.MAX_VALUE do not keep their value.
         */
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) { ingredients.add(new FluidStack(fluid, (int) amount)); return this; }
    }

    public record Layout(List<Slot> slots) implements IRecipeLayoutBuilder, IRecipeSlotsView {
        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y, new ArrayList<>());
            slots.add(slot);
            return slot;
        }
    }

    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<Info> infos = new ArrayList<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();

    // Runs the plug-in's registration steps in the order JEI calls them.
    public RecordingJei load(IModPlugin plugin) {
        plugin.registerItemSubtypes(this);
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerGuiHandlers(this);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getCategory(RecipeType<T> type) { return (IRecipeCategory<T>) categories.get(type); }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> type) { return (List<T>) recipes.getOrDefault(type, List.of()); }

    // Lays out one recipe through its category, as JEI does before showing it.
    public <T> Layout layout(RecipeType<T> type, T recipe) {
        Layout layout = new Layout(new ArrayList<>());
        getCategory(type).setRecipe(layout, recipe, IFocusGroup.EMPTY);
        return layout;
    }

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) { subtypes.put(item, interpreter); }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        for (IRecipeCategory<?> category : added) categories.put(category.getRecipeType(), category);
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addIngredientInfo(ItemLike item, Component... lines) {
        addIngredientInfo(new ItemStack(item), VanillaTypes.ITEM_STACK, lines);
    }

    @Override
    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
        infos.add(new Info(ingredient, type, List.of(lines)));
    }

    @Override
    public void addRecipeCatalyst(ItemLike item, RecipeType<?>... types) {
        for (RecipeType<?> type : types) catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(new ItemStack(item));
    }

    @Override
    public void addRecipeClickArea(Class<?> screenClass, int x, int y, int width, int height, RecipeType<?>... types) {
        clickAreas.add(new ClickArea(screenClass, x, y, width, height, List.of(types)));
    }

    @Override public IDrawable createDrawableItemLike(ItemLike item) { return new Drawable(16, 16, new ItemStack(item)); }
    @Override public IDrawableAnimated createAnimatedRecipeArrow(int ticksPerCycle) { return new Drawable(24, 17, ticksPerCycle); }
}
