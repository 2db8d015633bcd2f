/*
 * Plugs the mod into JEI: it registers four recipe categories, keeps assembly pieces with
 * different data apart as separate entries, fills the categories from the client level's recipe
 * manager, attaches info pages to items and a fluid, marks machines as catalysts and maps screen
 * regions to categories. The category TYPE constants registered in registerCategories are the keys
 * that the recipe, catalyst and click-area registrations later refer to. Metal Former entries are
 * built by this class rather than passed through: datapack recipes come first, then refine entries
 * derived from smelting for tagged items that have no dedicated recipe. The Smelting Foundry gets
 * no category of its own and is tied to JEI's built-in blasting type instead.
 */
package com.bribevan.compat.jei;

import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.assembler.AssemblyPieceData;
import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.block.TechUiLayout;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.client.screen.ImagFusorScreen;
import com.bribevan.crafting.ImagFusorRecipe;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.foundry.SmeltingFoundryLayout;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.foundry.client.SmeltingFoundryScreen;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.imagtube.ImagTubeLayout;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.imagtube.client.ImagTubeScreen;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.metalformer.MetalFormerInput;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRecipe;
import com.bribevan.metalformer.MetalFormerRecipes;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.metalformer.client.MetalFormerScreen;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModRecipes;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.wireless.WirelessRegistry;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

@JeiPlugin
public class RailgunJeiPlugin implements IModPlugin {
    /**
     * Namespaced id under which JEI tracks this plugin; it has to stay stable and distinct from
     * other plugins' ids.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("bribevan", "jei_plugin");

    // Fusor screen click area for opening its JEI category
    private static final int FUSOR_CLICK_X = 57;
    private static final int FUSOR_CLICK_Y = 46;
    private static final int FUSOR_CLICK_W = 63;
    /**
     * Click-area coordinates are relative to the screen's GUI origin, so this rectangle spans x 57
     * to 119 and y 46 to 60 inside the Fusor screen.
     */
    private static final int FUSOR_CLICK_H = 15;

    // Metal Former screen click area for opening its JEI category
    private static final int FORMER_CLICK_X = 59;
    private static final int FORMER_CLICK_Y = 46;
    private static final int FORMER_CLICK_W = 57;
    /**
     * With the same relative coordinates, the former's area spans x 59 to 115 and y 46 to 60.
     */
    private static final int FORMER_CLICK_H = 15;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // One GUI helper is shared by every category, which each use it to build their drawables.
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Each category's TYPE must be registered here before registerRecipes,
        // registerRecipeCatalysts or registerGuiHandlers can use it.
        registration.addRecipeCategories(
                new ImagFusorCategory(gui),
                new MetalFormerCategory(gui),
                new PrecisionAssemblerCategory(gui),
                new ImagTubeCategory(gui));
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Assembly pieces carry data (recipe/stage), so they must not collapse into one JEI entry.
        registration.registerSubtypeInterpreter(PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get(), new ISubtypeInterpreter<>() {
            @Override
            public Object getSubtypeData(ItemStack stack, UidContext context) {
                // The piece's AssemblyPieceData is the subtype key, so stacks whose data compare
                // equal share one JEI entry and stacks with different data get separate ones.
                return AssemblyPieceItem.data(stack);
            }

            @Override
            public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext context) {
                AssemblyPieceData data = AssemblyPieceItem.data(stack);
                // String form of the same key, joining recipe and stage with "#"; for example
                // recipe r at stage 3 becomes "r#3".
                return data == null ? "" : data.recipe() + "#" + data.stage();
            }
        });
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The recipe manager is reached through the client level, so when no level is loaded the
        // four categories get no recipes and only the info pages below are registered.
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            RecipeManager recipes = level.getRecipeManager();
            List<RecipeHolder<ImagFusorRecipe>> fusor = recipes.getAllRecipesFor(ModRecipes.IMAG_FUSOR.get());
            registration.addRecipes(ImagFusorCategory.TYPE, fusor);
            // The Metal Former category takes display records rather than recipe holders, because
            // some of its entries are derived and don't exist as recipes.
            registration.addRecipes(MetalFormerCategory.TYPE, metalFormerRecipes(level, recipes));
            registration.addRecipes(PrecisionAssemblerCategory.TYPE, recipes.getAllRecipesFor(PrecisionAssemblerRegistry.RECIPE_TYPE.get()));
            registration.addRecipes(ImagTubeCategory.TYPE, recipes.getAllRecipesFor(ImagTubeRegistry.RECIPE_TYPE.get()));
        }
        addInfo(registration);
        // Info pages don't depend on the level, so they are registered outside the null check.
        registration.addIngredientInfo(PrecisionAssemblerRegistry.PRECISION_ASSEMBLER_ITEM.get(),
                Component.translatable("jei.bribevan.info.precision_assembler"));
        registration.addIngredientInfo(PrecisionAssemblerRegistry.DAMAGED_PIECE.get(),
                Component.translatable("jei.bribevan.info.damaged_piece"));
        // The numbers are format arguments for the translated text; their order must match the
        // placeholders in the language entry for this key.
        registration.addIngredientInfo(ItemRepairerRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.item_repairer",
                        20, 1, 2));
        registration.addIngredientInfo(RestPodRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.rest_pod",
                        3, 15, 1, 1));
        registration.addIngredientInfo(ImagTubeRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.imag_tube"));
        registration.addIngredientInfo(ImagContainerRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.imag_container_medium",
                        EnergyFormat.number(50000L)));
        registration.addIngredientInfo(ImagContainerRegistry.LARGE_ITEM.get(),
                Component.translatable("jei.bribevan.info.imag_container_large",
                        EnergyFormat.number(500000L)));
        registration.addIngredientInfo(FoodClonerRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.food_cloner",
                        40, 6, 2));
        // Width and energy are computed by the block entity's own helpers at arguments 2 and 7, so
        // the text follows any change to those formulas instead of repeating their results.
        registration.addIngredientInfo(AutoBreederRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.auto_breeder",
                        AutoBreederBlockEntity.width(2), AutoBreederBlockEntity.width(7),
                        AutoBreederBlockEntity.energyPerBreeding(2), AutoBreederBlockEntity.energyPerBreeding(7),
                        3, 12));
        registration.addIngredientInfo(ImagAntennaRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.imag_antenna",
                        32, 100, 10));
    }

    /**
     * Builds the Metal Former list in two passes: one display per datapack recipe, then derived
     * refine entries for two item tags.
     */
    private static List<MetalFormerDisplay> metalFormerRecipes(Level level, RecipeManager recipes) {
        List<MetalFormerDisplay> list = new ArrayList<>();
        for (RecipeHolder<MetalFormerRecipe> holder : recipes.getAllRecipesFor(MetalFormerRegistry.RECIPE_TYPE.get())) {
            MetalFormerRecipe r = holder.value();
            // The ingredient is expanded into its matching stacks so the slot can cycle through
            // them; false marks the entry as a real recipe.
            list.add(new MetalFormerDisplay(r.mode(), List.of(r.ingredient().getItems()), r.result(), r.time(), r.energy(), false));
        }
        // Each tag gets its own multiplier and energy figure (4 and 1600 here, 2 and 800 for the
        // raw tag), and both are handed to MetalFormerRecipes.smeltingBased.
        addSmeltingBased(level, recipes, list, MetalFormerRecipes.REFINE_BY_SMELTING, 4, 1600);
        addSmeltingBased(level, recipes, list, MetalFormerRecipes.REFINE_RAW_BY_SMELTING, 2, 800);
        return list;
    }

    /**
     * Walks every item in the tag; an empty or unknown tag yields no items, so nothing is added
     * for it.
     */
    private static void addSmeltingBased(Level level, RecipeManager recipes, List<MetalFormerDisplay> list,
                                         TagKey<Item> tag, int multiplier, int energy) {
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            ItemStack input = new ItemStack(item);
            // The lookup runs in REFINE mode against the recipe manager, so an item that a
            // dedicated refine recipe already accepts is skipped. That recipe was added in the
            // first pass, and skipping here prevents a second, derived entry for the same input.
            if (recipes.getRecipeFor(MetalFormerRegistry.RECIPE_TYPE.get(),
                    new MetalFormerInput(input, MetalFormerMode.REFINE), level).isPresent()) {
                continue;
            }
            // If smeltingBased returns an empty Optional for this input, nothing is added;
            // otherwise result, time and energy come from the returned operation, and true marks
            // the entry as derived.
            MetalFormerRecipes.smeltingBased(level, input, multiplier, energy).ifPresent(op ->
                    list.add(new MetalFormerDisplay(MetalFormerMode.REFINE, List.of(input), op.result(), op.time(), op.energy(), true)));
        }
    }

    /**
     * Descriptions for items without recipes. The app-chip note is added under every chip variant.
     */
    private static void addInfo(IRecipeRegistration registration) {
        // One Component instance is built and attached to every chip variant that
        // ModItems.appChips() supplies.
        var chip = Component.translatable("jei.bribevan.info.app_chip");
        ModItems.appChips().forEach(c -> registration.addIngredientInfo(c.get(), chip));
        registration.addIngredientInfo(CategoryReactorRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.category_reactor"));
        registration.addIngredientInfo(ModItems.INDUCTION_FACTOR.get(),
                Component.translatable("jei.bribevan.info.induction_factor"));
        // Shared note for the bucket and the fluid itself.
        var liquid = Component.translatable("jei.bribevan.info.phase_liquid");
        registration.addIngredientInfo(ModItems.PHASE_LIQUID_BUCKET.get(), liquid);
        // The fluid itself is not an item, so its page is registered under the NeoForge
        // fluid-stack ingredient type; 1000 is the display amount and the same text as the bucket
        // is used.
        registration.addIngredientInfo(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1_000),
                NeoForgeTypes.FLUID_STACK, liquid);
        registration.addIngredientInfo(ModItems.IMAG_SEED.get(),
                Component.translatable("jei.bribevan.info.imag_seed"));
        registration.addIngredientInfo(ModItems.IMAG_PEAR.get(),
                Component.translatable("jei.bribevan.info.imag_pear"));
        registration.addIngredientInfo(ModItems.IMAG_SQUEEZER.get(),
                Component.translatable("jei.bribevan.info.imag_squeezer"));
        // Raw and cooked roots show the same text.
        var roots = Component.translatable("jei.bribevan.info.imag_root");
        registration.addIngredientInfo(ModItems.IMAG_ROOT.get(), roots);
        registration.addIngredientInfo(ModItems.COOKED_IMAG_ROOT.get(), roots);
        registration.addIngredientInfo(ModItems.SOLAR_GEN.get(),
                Component.translatable("jei.bribevan.info.solar_gen"));
        registration.addIngredientInfo(ModItems.PHASE_GEN.get(),
                Component.translatable("jei.bribevan.info.phase_gen"));
        // The windmill segments share one note.
        var wind = Component.translatable("jei.bribevan.info.windgen");
        registration.addIngredientInfo(ModItems.WINDGEN_BASE.get(), wind);
        registration.addIngredientInfo(ModItems.WINDGEN_PILLAR.get(), wind);
        registration.addIngredientInfo(ModItems.WINDGEN_MAIN.get(), wind);
        registration.addIngredientInfo(ModItems.WINDGEN_FAN.get(), wind);
        registration.addIngredientInfo(ModItems.CAT_ENGINE.get(),
                Component.translatable("jei.bribevan.info.cat_engine"));
        // The matrix block item and its three core items share one page.
        var matrix = Component.translatable("jei.bribevan.info.matrix");
        registration.addIngredientInfo(WirelessRegistry.MATRIX_ITEM.get(), matrix);
        registration.addIngredientInfo(WirelessRegistry.MAT_CORE_0.get(), matrix);
        registration.addIngredientInfo(WirelessRegistry.MAT_CORE_1.get(), matrix);
        registration.addIngredientInfo(WirelessRegistry.MAT_CORE_2.get(), matrix);
        // All three node tiers share one page.
        var node = Component.translatable("jei.bribevan.info.node");
        registration.addIngredientInfo(WirelessRegistry.NODE_BASIC_ITEM.get(), node);
        registration.addIngredientInfo(WirelessRegistry.NODE_STANDARD_ITEM.get(), node);
        registration.addIngredientInfo(WirelessRegistry.NODE_ADVANCED_ITEM.get(), node);
        registration.addIngredientInfo(ModItems.ENERGY_UNIT.get(),
                Component.translatable("jei.bribevan.info.energy_unit"));
        registration.addIngredientInfo(ModItems.ENERGY_UNIT_HIGH.get(),
                Component.translatable("jei.bribevan.info.energy_unit_high"));
        registration.addIngredientInfo(ModItems.ENERGY_UNIT_MEGA.get(),
                Component.translatable("jei.bribevan.info.energy_unit_mega"));
        // One note shared by all developers.
        var developer = Component.translatable("jei.bribevan.info.developer");
        registration.addIngredientInfo(ModItems.DEVELOPER_NORMAL.get(), developer);
        registration.addIngredientInfo(ModItems.DEVELOPER_ADVANCED.get(), developer);
        registration.addIngredientInfo(ModItems.DEVELOPER_PORTABLE.get(), developer);
        registration.addIngredientInfo(MetalFormerRegistry.METAL_FORMER_ITEM.get(),
                Component.translatable("jei.bribevan.info.metal_former"));
        registration.addIngredientInfo(SmeltingFoundryRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.smelting_foundry"));
        registration.addIngredientInfo(InterfererRegistry.ITEM.get(),
                Component.translatable("jei.bribevan.info.ability_interferer"));
        registration.addIngredientInfo(ModItems.MAG_HOOK.get(),
                Component.translatable("jei.bribevan.info.mag_hook"));
        registration.addIngredientInfo(ModItems.TUTORIAL.get(),
                Component.translatable("jei.bribevan.info.tutorial"));
        // Stone-variant ores share one note, and the deepslate and raw-ore groups below each share
        // their own.
        var ore = Component.translatable("jei.bribevan.info.ore");
        registration.addIngredientInfo(ModItems.CONSTRAINT_METAL.get(), ore);
        registration.addIngredientInfo(ModItems.CRYSTAL_ORE.get(), ore);
        registration.addIngredientInfo(ModItems.IMAGSIL_ORE.get(), ore);
        registration.addIngredientInfo(ModItems.RESO_ORE.get(), ore);
        var deepslateOre = Component.translatable("jei.bribevan.info.deepslate_ore");
        registration.addIngredientInfo(ModItems.DEEPSLATE_CONSTRAINT_METAL.get(), deepslateOre);
        registration.addIngredientInfo(ModItems.DEEPSLATE_CRYSTAL_ORE.get(), deepslateOre);
        registration.addIngredientInfo(ModItems.DEEPSLATE_IMAGSIL_ORE.get(), deepslateOre);
        registration.addIngredientInfo(ModItems.DEEPSLATE_RESO_ORE.get(), deepslateOre);
        var raw = Component.translatable("jei.bribevan.info.raw_ore");
        registration.addIngredientInfo(ModItems.RAW_CONSTRAINT_METAL.get(), raw);
        registration.addIngredientInfo(ModItems.RAW_IMAG_SILICON.get(), raw);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Catalysts list each machine item on its category, so looking up the machine in JEI opens
        // its recipes.
        registration.addRecipeCatalyst(ModItems.IMAG_FUSOR.get(), ImagFusorCategory.TYPE);
        registration.addRecipeCatalyst(MetalFormerRegistry.METAL_FORMER_ITEM.get(), MetalFormerCategory.TYPE);
        registration.addRecipeCatalyst(PrecisionAssemblerRegistry.PRECISION_ASSEMBLER_ITEM.get(), PrecisionAssemblerCategory.TYPE);
        registration.addRecipeCatalyst(ImagTubeRegistry.ITEM.get(), ImagTubeCategory.TYPE);
        // The foundry also handles ordinary blasting recipes.
        registration.addRecipeCatalyst(SmeltingFoundryRegistry.ITEM.get(), RecipeTypes.BLASTING);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Clicking this part of the Fusor screen opens the Fusor category.
        registration.addRecipeClickArea(ImagFusorScreen.class,
                FUSOR_CLICK_X, FUSOR_CLICK_Y, FUSOR_CLICK_W, FUSOR_CLICK_H, ImagFusorCategory.TYPE);
        registration.addRecipeClickArea(MetalFormerScreen.class,
                FORMER_CLICK_X, FORMER_CLICK_Y, FORMER_CLICK_W, FORMER_CLICK_H, MetalFormerCategory.TYPE);
        TechUiLayout.Rect bar = ImagTubeLayout.PROGRESS_BAR;
        // The Imag Tube area is taken from its layout's progress bar and grown by 4 pixels above
        // and below; for example, a bar at y 30 with height 6 becomes a click area from y 26 with
        // height 14.
        registration.addRecipeClickArea(ImagTubeScreen.class,
                bar.x(), bar.y() - 4, bar.w(), bar.h() + 8, ImagTubeCategory.TYPE);
        TechUiLayout.Rect arrow = SmeltingFoundryLayout.ARROW;
        // The foundry arrow opens JEI's blasting category, in line with the blasting catalyst
        // registered for the foundry item.
        registration.addRecipeClickArea(SmeltingFoundryScreen.class,
                arrow.x(), arrow.y(), arrow.w(), arrow.h(), RecipeTypes.BLASTING);
    }

}
