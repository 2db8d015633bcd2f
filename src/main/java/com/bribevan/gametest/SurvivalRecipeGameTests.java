/*
 * Game tests that check that the mod's survival recipes load and give the right outputs. Each test
 * reads the level's RecipeManager, builds a crafting grid or a single-item cooking input, asks
 * getRecipeFor for a match, and compares the result. When nothing matches, the result falls back
 * to an empty stack or false, so the check fails. check routes a false condition to helper.fail,
 * and each test calls helper.succeed only after all its checks have passed.
 */
package com.bribevan.gametest;

import com.bribevan.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
@SuppressWarnings({"deprecation", "unchecked"})
public class SurvivalRecipeGameTests {
    private static final String EMPTY = "empty";
    // Recipe ids in the bribevan namespace. The smelting and blasting variants of each output
    // are separate recipes, so each one is listed.
    private static final List<String> IDS = List.of(
            "imag_silicon_piece", "wafer", "silbarn",
            "data_chip_iron", "data_chip_silicon",
            "calc_chip_quartz", "calc_chip_reso",
            "reinforced_iron_plate", "constraint_plate",
            "energy_unit_low", "energy_unit_high", "energy_unit_mega",
            "info_component", "brain_component", "resonance_component", "energy_convert_component",
            "machine_frame", "mag_hook", "windgen_fan", "developer_portable",
            "imag_silicon_ingot_from_smelting", "imag_silicon_ingot_from_blasting",
            "constraint_ingot_from_smelting", "constraint_ingot_from_blasting",
            "crystal_low_from_smelting", "crystal_low_from_blasting");

    @GameTest(template = EMPTY)
    public static void allRecipesLoad(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        // Every absent id is collected rather than failing on the first one, so a single run
        // reports all missing recipes at once.
        List<String> missing = new ArrayList<>();
        for (String id : IDS) {
            if (recipes.byKey(ResourceLocation.fromNamespaceAndPath("bribevan", id)).isEmpty()) {
                missing.add(id);
            }
        }
        check(helper, missing.isEmpty(), "missing recipes: " + missing);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void silbarnFromTwoPieces(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        ItemStack piece = new ItemStack(ModItems.IMAG_SILICON_PIECE.get());
        // CraftingInput.of takes width, height and then items row by row, so this is a 2-wide,
        // 1-tall grid. The second slot gets its own copy so the grid does not hold the same stack
        // object twice.
        CraftingInput input = CraftingInput.of(2, 1, List.of(piece, piece.copy()));
        ItemStack out = recipes.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> ((CraftingRecipe) holder.value()).assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.SILBARN.get()), "two silicon pieces should craft a silbarn, got " + out);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void constraintPlateRowGivesTwo(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        ItemStack ingot = new ItemStack(ModItems.CONSTRAINT_INGOT.get());
        CraftingInput input = CraftingInput.of(3, 1, List.of(ingot, ingot.copy(), ingot.copy()));
        ItemStack out = recipes.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> ((CraftingRecipe) holder.value()).assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        // Both the item and a count of 2 are required, so a recipe that gives one plate also
        // fails.
        check(helper, out.is(ModItems.CONSTRAINT_PLATE.get()) && out.getCount() == 2,
                "3 constraint ingots in a row should give 2 plates, got " + out);

        // The same three ingots stacked 1 wide and 3 tall must match no crafting recipe at all.
        // This checks that the plate recipe is shaped as a row.
        CraftingInput column = CraftingInput.of(1, 3, List.of(ingot, ingot.copy(), ingot.copy()));
        check(helper, recipes.getRecipeFor(RecipeType.CRAFTING, column, helper.getLevel()).isEmpty(),
                "a column of constraint ingots must not craft plates");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void dataChipFromReinforcedPlate(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        ItemStack redstone = new ItemStack(Items.REDSTONE);
        ItemStack plate = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        // Row by row, this 3x2 grid is three redstone on top and the plate in the bottom middle,
        // with empty slots on either side.
        CraftingInput input = CraftingInput.of(3, 2, List.of(
                redstone, redstone.copy(), redstone.copy(),
                ItemStack.EMPTY, plate, ItemStack.EMPTY));
        ItemStack out = recipes.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> ((CraftingRecipe) holder.value()).assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        // Only the item is checked here, not how many chips come out.
        check(helper, out.is(ModItems.DATA_CHIP.get()),
                "3 redstone + reinforced iron plate should craft a data chip");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void furnaceSmeltsOres(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        check(helper, smelts(helper, recipes, RecipeType.SMELTING,
                ModItems.CONSTRAINT_METAL.get(), ModItems.CONSTRAINT_INGOT.get()),
                "constraint_metal smelting");
        // imagsil_ore is checked through the blasting recipe type rather than smelting.
        check(helper, smelts(helper, recipes, RecipeType.BLASTING,
                ModItems.IMAGSIL_ORE.get(), ModItems.IMAG_SILICON_INGOT.get()),
                "imagsil_ore blasting");
        check(helper, smelts(helper, recipes, RecipeType.SMELTING,
                ModItems.CRYSTAL_ORE.get(), ModItems.CRYSTAL_LOW.get()),
                "crystal_ore smelting");

        // This is a negative case: reso_ore must have no smelting recipe, so getRecipeFor has to
        // come back empty.
        check(helper, recipes.getRecipeFor(RecipeType.SMELTING,
                new SingleRecipeInput(new ItemStack(ModItems.RESO_ORE.get())), helper.getLevel()).isEmpty(),
                "reso_ore must not smelt");
        helper.succeed();
    }

    // Looks up the first recipe of the given cooking type for a single stack of in. It is true
    // only when a match exists and its result item is out; the result count is not compared.
    private static <T extends AbstractCookingRecipe> boolean smelts(GameTestHelper helper, RecipeManager recipes,
                                                                    RecipeType<T> type, Item in, Item out) {
        return recipes.getRecipeFor(type, new SingleRecipeInput(new ItemStack(in)), helper.getLevel())
                .map(holder -> ((AbstractCookingRecipe) holder.value()).getResultItem(helper.getLevel().registryAccess())
                        .is(out))
                .orElse(false);
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        // helper.fail throws, so the first failed check ends the test and the succeed call after
        // it is never reached.
        if (!condition) helper.fail(message);
    }
}
