/*
 * Checks the auto breeder machine in the game's test framework. Each test calls place to put the
 * breeder at POS in the empty template with a chosen radius, energy and slot 0 food, and still to
 * spawn animals that keep their spots. Checks run at a scheduled tick, or right away for the menu
 * and recipe tests. check stops a test at the first false condition, and reaching succeed passes
 * it. The tests cover feeding, the energy charge, radius clamping, the population cap, the menu
 * buttons, hopper access per side, and the recipes for the logic chip and the machine.
 */
package com.bribevan.gametest;

import com.bribevan.assembler.AssemblyInput;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederMenu;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are grouped under the mod namespace, and template names are used without the class-name
 * prefix, so every test loads the plain "empty" structure.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class AutoBreederGameTests {

    private static final String EMPTY = "empty";
    /**
     * Breeder position relative to the test structure. Animals are placed around x and z 4, so
     * radius 2 covers about 2 to 6 on both axes.
     */
    private static final BlockPos POS = new BlockPos(4, 1, 4);
    /**
     * Id of the precision assembly recipe that makes the auto breeder logic chip, read in
     * chipAndMachineRecipes.
     */
    private static final ResourceLocation CHIP_RECIPE = ResourceLocation.fromNamespaceAndPath("bribevan",
            "precision_assembly/logic_chip_auto_breeder");

    /** Tick at which the first breeding attempt is checked. */
    private static final int CHECK_TICK = 5;

    /**
     * helper.fail throws, so the first failed condition ends the test and later checks in the same
     * callback never run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Puts a fresh breeder block at POS and sets its radius, stored energy and slot 0 food before
     * the first tick, so each test starts from a known state.
     */
    private static AutoBreederBlockEntity place(GameTestHelper helper, int radius, int energy, ItemStack food) {
        helper.setBlock(POS, AutoBreederRegistry.BLOCK.get().defaultBlockState());
        if (!(helper.getBlockEntity(POS) instanceof AutoBreederBlockEntity breeder)) {
            helper.fail("auto breeder block entity missing");
            // fail already throws. This throw only lets the compiler see that the branch cannot
            // fall through, which keeps the pattern variable breeder in scope below.
            throw new IllegalStateException();
        }
        breeder.setRadius(radius);
        breeder.getEnergy().setEnergy(energy);
        breeder.getItems().setStackInSlot(0, food);
        return breeder;
    }

    /**
     * Spawns at y 1 with no free will, so the animal cannot walk into or out of the breeding area
     * between spawn and check.
     */
    private static <T extends Animal> T still(GameTestHelper helper, EntityType<T> type, double x, double z) {
        return helper.spawnWithNoFreeWill(type, new Vec3(x, 1, z));
    }

    /**
     * Reads slot 0 on each call, so the checks see the count after the breeder has acted.
     */
    private static ItemStack food(AutoBreederBlockEntity breeder) {
        return breeder.getItems().getStackInSlot(0);
    }

    @GameTest(template = EMPTY)
    public static void breedsTwoCowsWithWheat(GameTestHelper helper) {
        // Two adult cows inside the 5x5 area with 5 wheat. Feeding one wheat to each cow leaves 3,
        // and the pair is charged a single time.
        AutoBreederBlockEntity breeder = place(helper, 2, 20_000, new ItemStack(Items.WHEAT, 5));
        Cow first = still(helper, EntityType.COW, 3.5, 3.5);
        Cow second = still(helper, EntityType.COW, 5.5, 5.5);

        helper.runAtTickTime(CHECK_TICK, () -> {
            check(helper, first.isInLove() && second.isInLove(), "both cows should be in love");
            check(helper, food(breeder).getCount() == 3, "should use 1 wheat per cow, left " + food(breeder));
            // 5x5 area = 300 IF for one pair, charged once.
            check(helper, breeder.getEnergy().getEnergyStored() == 20_000 - AutoBreederBlockEntity.energyPerBreeding(2),
                    "should charge 300 IF once: " + breeder.getEnergy().getEnergyStored());
            check(helper, AutoBreederBlockEntity.energyPerBreeding(2) == 300, "5x5 should cost 300 IF");
            check(helper, breeder.getState() == AutoBreederBlockEntity.State.BRED,
                    "state should be BRED: " + breeder.getState());
            helper.succeed();
        });
    }

    /**
     * Cows here come from the normal spawn, with their AI on, so they can walk together and have a
     * calf. A positive age on both parents shows they finished breeding and got their cooldown.
     * Only 2 wheat are given, one per cow, within a 400-tick limit.
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void cowsHaveACalf(GameTestHelper helper) {
        place(helper, 3, 20_000, new ItemStack(Items.WHEAT, 2));
        Cow first = helper.spawn(EntityType.COW, new Vec3(3.5, 1, 2.5));
        Cow second = helper.spawn(EntityType.COW, new Vec3(5.5, 1, 2.5));

        helper.succeedWhen(() -> helper.assertTrue(first.getAge() > 0 && second.getAge() > 0,
                "no calf yet (parents still without breeding cooldown)"));
    }

    /**
     * Carrots in the food slot do not count as food for cows, so nothing is fed or charged and the
     * state reports NO_FOOD.
     */
    @GameTest(template = EMPTY)
    public static void wrongFoodDoesNothing(GameTestHelper helper) {
        AutoBreederBlockEntity breeder = place(helper, 2, 20_000, new ItemStack(Items.CARROT, 5));
        Cow first = still(helper, EntityType.COW, 3.5, 3.5);
        Cow second = still(helper, EntityType.COW, 5.5, 5.5);

        helper.runAtTickTime(CHECK_TICK, () -> {
            check(helper, !first.isInLove() && !second.isInLove(), "cows must not be in love with carrots");
            check(helper, food(breeder).getCount() == 5, "carrots must not be used");
            check(helper, breeder.getEnergy().getEnergyStored() == 20_000, "no energy may be used");
            check(helper, breeder.getState() == AutoBreederBlockEntity.State.NO_FOOD,
                    "state should be NO_FOOD: " + breeder.getState());
            helper.succeed();
        });
    }

    /**
     * One unit less than a breeding costs. No wheat is used either, so the energy check comes
     * before any feeding.
     */
    @GameTest(template = EMPTY)
    public static void noEnergyNoBreeding(GameTestHelper helper) {
        int cost = AutoBreederBlockEntity.energyPerBreeding(2);
        AutoBreederBlockEntity breeder = place(helper, 2, cost - 1, new ItemStack(Items.WHEAT, 5));
        Cow first = still(helper, EntityType.COW, 3.5, 3.5);
        Cow second = still(helper, EntityType.COW, 5.5, 5.5);

        helper.runAtTickTime(CHECK_TICK, () -> {
            check(helper, !first.isInLove() && !second.isInLove(), "cows must not be in love without energy");
            check(helper, food(breeder).getCount() == 5, "wheat must not be used without energy");
            check(helper, breeder.getEnergy().getEnergyStored() == cost - 1, "energy must stay");
            check(helper, breeder.getState() == AutoBreederBlockEntity.State.NO_ENERGY,
                    "state should be NO_ENERGY: " + breeder.getState());
            helper.succeed();
        });
    }

    /**
     * With radius 2, cows at 0.5 and 8.5 lie outside the area. No pair is found, and the state
     * stays IDLE rather than NO_FOOD.
     */
    @GameTest(template = EMPTY)
    public static void zoneSizeDecidesReachAndCost(GameTestHelper helper) {
        // radius 2 = 5x5: reaches x,z -2 .. +2 from the machine -> cows at 0.5 are outside.
        AutoBreederBlockEntity breeder = place(helper, 2, 20_000, new ItemStack(Items.WHEAT, 5));
        Cow farWest = still(helper, EntityType.COW, 0.5, 0.5);
        Cow farEast = still(helper, EntityType.COW, 8.5, 8.5);

        helper.runAtTickTime(CHECK_TICK, () -> {
            check(helper, !farWest.isInLove() && !farEast.isInLove(), "cows outside the 5x5 area must not breed");
            check(helper, food(breeder).getCount() == 5, "wheat must not be used");
            check(helper, breeder.getState() == AutoBreederBlockEntity.State.IDLE,
                    "state should be IDLE: " + breeder.getState());

            // radius 7 = 15x15: reaches 0.5 and 8.5 -> the corner cows breed now.
            breeder.setRadius(99);
            check(helper, breeder.getRadius() == 7, "radius must clamp to 7");
        });

        // Checked at a later tick than the radius change. For one pair the charge is 1100 IF at
        // 15x15, against 300 IF at 5x5.
        helper.runAtTickTime(67L, () -> {
            check(helper, farWest.isInLove() && farEast.isInLove(), "with 15x15 the corner cows should breed");
            // 15x15 = 1100 IF for one pair.
            check(helper, breeder.getEnergy().getEnergyStored() == 20_000 - 1_100,
                    "15x15 should cost 1100 IF: " + breeder.getEnergy().getEnergyStored());
            // A negative value tests the lower clamp, which gives radius 2.
            breeder.setRadius(-5);
            check(helper, breeder.getRadius() == 2, "radius must clamp to 2");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void skipsBabiesAndUntamedWolves(GameTestHelper helper) {
        // Only one adult cow is present, because the second is made a baby, and the two wolves are
        // untamed. No valid pair exists, so both food slots and the energy stay untouched.
        AutoBreederBlockEntity breeder = place(helper, 2, 20_000, new ItemStack(Items.WHEAT, 5));
        // beef in a second food slot must not get the wolves in love
        breeder.getItems().setStackInSlot(1, new ItemStack(Items.BEEF, 5));
        Cow adult = still(helper, EntityType.COW, 3.5, 3.5);
        Cow baby = still(helper, EntityType.COW, 5.5, 5.5);
        baby.setBaby(true);
        Wolf wild1 = still(helper, EntityType.WOLF, 3.5, 5.5);
        Wolf wild2 = still(helper, EntityType.WOLF, 5.5, 3.5);

        helper.runAtTickTime(CHECK_TICK, () -> {
            check(helper, !adult.isInLove() && !baby.isInLove(), "an adult and a baby must not breed");
            check(helper, !wild1.isInLove() && !wild2.isInLove(), "untamed wolves must not breed");
            check(helper, food(breeder).getCount() == 5, "wheat must stay");
            check(helper, breeder.getItems().getStackInSlot(1).getCount() == 5, "beef must stay");
            check(helper, breeder.getEnergy().getEnergyStored() == 20_000, "no energy may be used");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void respectsTheCap(GameTestHelper helper) {
        AutoBreederBlockEntity breeder = place(helper, 2, 20_000, new ItemStack(Items.WHEAT, 20));
        // 12 cows in the area reach the cap
        List<Cow> cows = new ArrayList<>();
        // A 4 x 3 grid of positions gives 12 cows, all inside the radius 2 area.
        for (double x : new double[] { 2.5, 3.5, 5.5, 6.5 }) {
            for (double z : new double[] { 2.5, 3.5, 5.5 }) {
                cows.add(still(helper, EntityType.COW, x, z));
            }
        }
        check(helper, cows.size() == 12, "test setup: 12 cows");

        helper.runAtTickTime(CHECK_TICK, () -> {
            // At the cap no cow may be fed even though wheat and energy are there, and the state
            // is FULL.
            check(helper, cows.stream().noneMatch(Animal::isInLove), "no cow may breed at the cap");
            check(helper, food(breeder).getCount() == 20, "wheat must stay");
            check(helper, breeder.getState() == AutoBreederBlockEntity.State.FULL,
                    "state should be FULL: " + breeder.getState());

            // one cow gone -> room for a pair again
            cows.get(0).discard();
        });

        helper.runAtTickTime(67L, () -> {
            // Exactly 2 means a single pair was fed after the cap was lifted, not several pairs at
            // once.
            long inLove = cows.stream().filter(Animal::isInLove).count();
            check(helper, inLove == 2, "below the cap one pair should breed again");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void menuButtonsChangeTheArea(GameTestHelper helper) {
        // No energy and no food, so the breeder does nothing on its own while only the menu and
        // item handlers are used. Radius 4 is the 9x9 area.
        AutoBreederBlockEntity breeder = place(helper, 4, 0, ItemStack.EMPTY);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        AutoBreederMenu menu = new AutoBreederMenu(0, player.getInventory(), breeder);

        // 9x9 -> 11x11
        check(helper, menu.clickMenuButton(player, 1) && breeder.getRadius() == 5,
                "bigger should give radius 5");
        // Ten presses of button 0 are more than the three steps from 5 down to 2, which shows the
        // shrink stops at the lower limit.
        for (int i = 0; i < 10; i++) {
            menu.clickMenuButton(player, 0);
        }
        check(helper, breeder.getRadius() == 2,
                "smaller stops at 2: " + breeder.getRadius());
        check(helper, !menu.clickMenuButton(player, 7), "unknown buttons are refused");

        // hoppers may feed things in, never take food out
        ItemStack left = breeder.getItemHandler(Direction.UP).insertItem(0, new ItemStack(Items.WHEAT, 4), false);
        check(helper, left.isEmpty() && food(breeder).getCount() == 4, "hoppers should put food in");
        // Extracting through the bottom side returns an empty stack while slot 0 holds wheat.
        check(helper, breeder.getItemHandler(Direction.DOWN).extractItem(0, 1, false).isEmpty(),
                "hoppers must not take food out");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chipAndMachineRecipes(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        // byKey gives back a holder of unknown recipe type, so it is cast before its value is
        // matched against PrecisionAssemblyRecipe.
        check(helper, recipes.byKey(CHIP_RECIPE).isPresent()
                && ((RecipeHolder<?>) recipes.byKey(CHIP_RECIPE).get()).value() instanceof PrecisionAssemblyRecipe chip
                && chip.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_AUTO_BREEDER.get()),
                "logic chip recipe for the auto breeder missing");

        // The stage value starts at 0, so stage 0 here is the "stage 1" of the message.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), crossWith(new ItemStack(Items.CAKE)))
                .filter(s -> s.holder().id().equals(CHIP_RECIPE) && s.stage() == 0).isPresent(),
                "a cake with data chips must be stage 1 of the auto breeder chip");

        ItemStack plate = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack chipItem = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_AUTO_BREEDER.get());
        ItemStack hay = new ItemStack(Items.HAY_BLOCK);
        ItemStack frame = new ItemStack(ModItems.MACHINE_FRAME.get());
        // Copies give each grid cell its own stack. Row-major layout: plates on the top corners
        // and the whole bottom row, the chip at top middle, hay on both sides and the frame in the
        // center.
        CraftingInput grid = CraftingInput.of(3, 3, List.of(
                plate, chipItem, plate.copy(),
                hay, frame, hay.copy(),
                plate.copy(), plate.copy(), plate.copy()));
        Optional<RecipeHolder<CraftingRecipe>> match = recipes.getRecipeFor(RecipeType.CRAFTING, grid,
                helper.getLevel());
        // When no recipe matches, the result is an empty stack, so the next check fails with a
        // message instead of throwing on an absent Optional.
        ItemStack crafted = match
                .map(holder -> holder.value().assemble(grid, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, crafted.is(AutoBreederRegistry.ITEM.get()), "recipe should craft the auto breeder, got " + crafted);
        helper.succeed();
    }

    /**
     * Builds a row-major 3x3 assembly input with the given item in the center (index 4), data
     * chips at indices 1, 3, 5 and 7, and the corners empty.
     */
    private static AssemblyInput crossWith(ItemStack center) {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        Map<Integer, ItemStack> placed = Map.of(
                1, chip, 3, chip, 4, center, 5, chip, 7, chip);
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // The one chip stack is placed four times in the map, so each slot gets a copy and no
            // two slots share a stack.
            slots.add(placed.getOrDefault(i, ItemStack.EMPTY).copy());
        }
        return new AssemblyInput(slots);
    }
}
