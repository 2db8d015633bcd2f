package com.bribevan.gametest;

import com.bribevan.assembler.AssemblyInput;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.foodcloner.FoodClonerBlock;
import com.bribevan.foodcloner.FoodClonerBlockEntity;
import com.bribevan.foodcloner.FoodClonerCost;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/// End-to-end checks of the food cloner:
///
/// - copies food with its exact cost
/// - food with harmful effects costs exactly as much as its nutrition and saturation
/// - powerful effects make an item more expensive
/// - only real food is accepted as a sample, and the block has its own slot rules
/// - it waits - with no energy, no liquid and no space for the copy
/// - its logic chip and machine recipes exist
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class FoodClonerGameTests {

    /**
     * Because of PrefixGameTestTemplate(false), this name is used as given and not prefixed with
     * the class name.
     */
    private static final String EMPTY = "empty";
    private static final BlockPos POS = new BlockPos(1, 1, 1);
    /**
     * The same id is used to look the recipe up and to check which recipe findMatch returned.
     */
    private static final ResourceLocation CHIP_RECIPE = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "precision_assembly/logic_chip_food_cloner");

    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    private static FoodClonerBlockEntity place(GameTestHelper helper, int energy, int liquid) {
        helper.setBlock(POS, FoodClonerRegistry.BLOCK.get().defaultBlockState());
        if (helper.getBlockEntity(POS) instanceof FoodClonerBlockEntity be) {
            be.getEnergy().setEnergy(energy);
            if (liquid > 0)
                be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), liquid), IFluidHandler.FluidAction.EXECUTE);
            return be;
        }
        helper.fail("food cloner block entity missing");
        // helper.fail throws and never returns, but the compiler cannot see that, so this throw is
        // what lets the method end without a return value.
        throw new IllegalStateException();
    }

    private static FoodClonerCost.Cost cost(ItemStack stack) {
        // A stack with no cost makes orElseThrow throw, which fails the calling test.
        return FoodClonerBlockEntity.costOf(stack).orElseThrow();
    }

    // slot 0 holds the sample
    private static ItemStack sample(FoodClonerBlockEntity be) {
        return be.getItems().getStackInSlot(0);
    }

    // the outputs follow the sample slot
    private static ItemStack output(FoodClonerBlockEntity be, int i) {
        return be.getItems().getStackInSlot(1 + i);
    }

    /// The core test: bread goes in, a bread comes out. The sample stays. Energy and liquid
    /// are taken for exactly one copy - and then it pauses, because liquid has run out.
    ///
    /// - it checks the exact cost of bread
    /// - it puts a bread with a custom name in the sample slot
    /// - one copy comes out of the outputs, and it is an exact copy of the sample
    /// - the sample itself stays in place
    /// - exactly the cost of one copy goes away from energy and liquid
    /// - without new liquid it pauses
    /// - hopper rules: outputs yes, sample no
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void copiesBreadWithExactCost(GameTestHelper helper) {
        FoodClonerCost.Cost bread = cost(new ItemStack(Items.BREAD));
        check(helper, bread.energy() == 640 && bread.liquid() == 96 && bread.time() == 72,
                "bread cost should be 640 IF / 96 mB / 72 ticks, got " + bread);

        // plenty of energy, but liquid for only one copy - a second copy has to wait for new liquid
        int energy = 40000;
        // 96 + 50 = 146 mB. After one copy 50 mB are left, which is less than the 96 mB a second
        // copy needs, so the machine must stop in NO_LIQUID. Energy is not the limit: 40000 / 640
        // covers 62 copies.
        int liquid = bread.liquid() + 50;
        FoodClonerBlockEntity be = place(helper, energy, liquid);
        ItemStack named = new ItemStack(Items.BREAD, 3);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Grandma's bread"));
        ItemStack left = be.getItemHandler(Direction.UP).insertItem(0, named, false);
        // Three breads are offered but the sample slot holds one, so two come back as the
        // remainder.
        check(helper, left.getCount() == 2, "the sample slot takes only 1 food, left " + left.getCount());

        // Bread takes 72 ticks, so at tick 20 the first copy is still in progress and WORKING must
        // be set.
        helper.runAtTickTime(20, () -> check(helper,
                helper.getBlockState(POS).getValue(FoodClonerBlock.WORKING), "should be cloning"));
        // succeedWhen re-runs this block every tick until no assertion throws, or until the
        // 300-tick timeout fails the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(output(be, 0).getCount() == 1, "no copy yet");
            // Only 50 mB remain after the first copy, below bread's 96 mB.
            helper.assertTrue(be.getState() == FoodClonerBlockEntity.State.NO_LIQUID,
                    "should pause after one copy: " + be.getState());
            ItemStack copy = output(be, 0);
            // isSameItemSameComponents also compares the custom name, so the copy must carry the
            // sample's name and not just be plain bread.
            helper.assertTrue(copy.is(Items.BREAD)
                            && ItemStack.isSameItemSameComponents(copy, sample(be)),
                    "the copy must equal the sample, got " + copy);
            helper.assertTrue(sample(be).is(Items.BREAD) && sample(be).getCount() == 1,
                    "the sample must stay");
            // 40000 - 640 = 39360 expected.
            helper.assertTrue(be.getEnergy().getEnergyStored() == energy - bread.energy(),
                    "energy used wrong: " + be.getEnergy().getEnergyStored());
            // 146 - 96 = 50 mB expected.
            helper.assertTrue(be.getTank().getFluidAmount() == liquid - bread.liquid(),
                    "liquid used wrong: " + be.getTank().getFluidAmount());
            // Hopper rules: outputs yes, the sample no.
            ItemStack pulled = be.getItemHandler(Direction.DOWN)
                    .extractItem(1, 1, true);
            // Both extractions pass simulate = true, so nothing leaves the block while this block
            // is re-run each tick.
            helper.assertTrue(pulled.is(Items.BREAD), "a hopper below must take the copies");
            helper.assertTrue(be.getItemHandler(Direction.DOWN)
                            .extractItem(0, 1, true).isEmpty(),
                    "hoppers must not take the sample");
        });
    }

    /// Effects make an item more expensive: a golden apple costs many times more liquid than
    /// a golden carrot, and the Notch apple costs far more than a golden apple and much more
    /// than bread, while still fitting the tank.
    @GameTest(template = EMPTY)
    public static void effectsMakeFoodExpensive(GameTestHelper helper) {
        FoodClonerCost.Cost bread = cost(new ItemStack(Items.BREAD));
        FoodClonerCost.Cost carrot = cost(new ItemStack(Items.GOLDEN_CARROT));
        FoodClonerCost.Cost golden = cost(new ItemStack(Items.GOLDEN_APPLE));
        FoodClonerCost.Cost notch = cost(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
        // The golden apple costs an order of magnitude more than the golden carrot.
        check(helper, golden.liquid() > 10 * carrot.liquid(),
                "a golden apple must cost far more than a golden carrot");
        // The Notch apple costs much more than the golden apple.
        check(helper, notch.liquid() > 4 * golden.liquid(),
                "the Notch apple must cost far more than a golden apple");
        // And it costs much more than bread in both liquid and energy.
        check(helper, notch.liquid() >= 50 * bread.liquid() && notch.energy() >= 50 * bread.energy(),
                "the Notch apple must cost much more than bread: " + notch + " vs " + bread);
        // At least a pure crystal's worth of liquid (8000 mB), at most 16000 mB.
        check(helper, notch.liquid() >= 8000 && notch.liquid() <= 16000,
                "the Notch apple should cost a pure crystal's worth of liquid and still fit the tank: " + notch);
        helper.succeed();
    }

    /// Harmful effects are free: rotten flesh costs only what its nutrition and saturation cost.
    @GameTest(template = EMPTY)
    public static void harmfulEffectsAreFree(GameTestHelper helper) {
        ItemStack flesh = new ItemStack(Items.ROTTEN_FLESH);
        FoodProperties food = flesh.get(DataComponents.FOOD);
        // This guards the test itself: without an effect on the flesh, the equality below would
        // pass without proving anything about harmful effects.
        check(helper, food != null && !food.effects().isEmpty(), "rotten flesh should have its hunger effect");
        // Cost = exactly nutrition/saturation from this food, no effect term on top.
        FoodClonerCost.Cost expected = FoodClonerCost.of(food.nutrition(), food.saturation(), 0.0);
        // equals compares the whole cost, so energy, liquid and time must all match the
        // effect-free value.
        check(helper, cost(flesh).equals(expected),
                "harmful effects must not add cost: " + cost(flesh) + " vs " + expected);
        helper.succeed();
    }

    /// Only real food is accepted as a sample, and the slots have their own insert rules.
    ///
    /// - dirt is not accepted
    /// - the imag root is real food, the imag pear is not
    /// - a diamond is refused, and nothing goes straight to the outputs
    /// - the sides do not take the sample, the top does
    /// - the top fills an empty sample slot, it does not add to one in use
    @GameTest(template = EMPTY)
    public static void onlyFoodIsAcceptedAsSample(GameTestHelper helper) {
        // With no energy and no liquid the machine cannot clone, so inserted items stay exactly
        // where they land.
        FoodClonerBlockEntity be = place(helper, 0, 0);
        check(helper, !FoodClonerBlockEntity.isValidForSlot(
                        0, new ItemStack(Items.DIRT)),
                "dirt is not food");
        check(helper, !FoodClonerBlockEntity.isFood(new ItemStack(ModItems.IMAG_PEAR.get())),
                "the imag pear is not food");
        check(helper, FoodClonerBlockEntity.isFood(new ItemStack(ModItems.IMAG_ROOT.get())),
                "the imag root is food");

        // From the top and without a side: no diamond in the sample slot, no food in the outputs.
        for (Direction side : new Direction[] {Direction.UP, null}) {
            IItemHandler handler = be.getItemHandler(side);
            // insertItem returns the part it refused, so a count of 1 means the whole single item
            // was turned away.
            check(helper, handler.insertItem(0,
                    new ItemStack(Items.DIAMOND), false).getCount() == 1,
                    "a diamond must be refused (" + side + ")");
            // Slot 1 is the first output.
            check(helper, handler.insertItem(1,
                    new ItemStack(Items.BREAD), false).getCount() == 1,
                    "nothing goes straight to the outputs (" + side + ")");
        }
        // East stands for any side face here.
        check(helper, be.getItemHandler(Direction.EAST).insertItem(
                        0, new ItemStack(Items.BREAD), false).getCount() == 1,
                "the sides do not take the sample");

        // The top fills the empty sample slot, then refuses more food.
        check(helper, be.getItemHandler(Direction.UP).insertItem(
                        0, new ItemStack(Items.COOKED_BEEF), false).isEmpty(),
                "a steak goes in from the top");
        // The sample slot now holds the steak, so this bread must come back whole.
        check(helper, be.getItemHandler(Direction.UP).insertItem(
                        0, new ItemStack(Items.BREAD), false).getCount() == 1,
                "the top only fills an empty sample slot");
        helper.succeed();
    }

    /// With no energy, the machine waits. Nothing is consumed, and it continues once energy
    /// arrives.
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void pausesWithoutEnergy(GameTestHelper helper) {
        FoodClonerBlockEntity be = place(helper, 0, 1000);
        // setStackInSlot goes past the side handlers and their insert rules.
        be.getItems().setStackInSlot(0, new ItemStack(Items.APPLE));
        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, be.getState() == FoodClonerBlockEntity.State.NO_ENERGY,
                            "state should be NO_ENERGY: " + be.getState());
                    // Progress must not move while energy is missing.
                    check(helper, be.getProgress() == 0, "no progress without energy");
                    check(helper, be.getTank().getFluidAmount() == 1000,
                            "no liquid may be used without energy");
                    check(helper, !helper.getBlockState(POS).getValue(FoodClonerBlock.WORKING),
                            "must not look like it is working");
                    // 40000 energy covers the apple copy once it can start.
                    be.getEnergy().setEnergy(40_000);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be, 0).is(Items.APPLE), "no copy yet"))
                .thenExecute(() -> check(helper, sample(be).is(Items.APPLE),
                        "the sample must stay"))
                .thenSucceed();
    }

    /// With no liquid, the machine waits - and it does not use energy while it does.
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void pausesWithoutLiquid(GameTestHelper helper) {
        FoodClonerBlockEntity be = place(helper, 40_000, 0);
        be.getItems().setStackInSlot(0, new ItemStack(Items.BREAD));
        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, be.getState() == FoodClonerBlockEntity.State.NO_LIQUID,
                            "state should be NO_LIQUID: " + be.getState());
                    // Energy must still be exactly the starting 40000.
                    check(helper, be.getEnergy().getEnergyStored() == 40_000,
                            "no energy may be used without liquid");
                    // 500 mB is more than bread's 96 mB, so one copy can start.
                    be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 500),
                            IFluidHandler.FluidAction.EXECUTE);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be, 0).is(Items.BREAD), "no copy yet"))
                .thenSucceed();
    }

    /// With no space in the outputs for the copy, the machine waits.
    ///
    /// - outputs full: a full stack of bread and 7 dirt
    /// - cloning does not happen, nothing is spent
    /// - an output is freed, the copy goes there
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void waitsWhenOutputsAreFull(GameTestHelper helper) {
        // All eight output slots (1 to 8) are filled first. Slot 1 is then overwritten, leaving 7
        // dirt and one bread stack.
        FoodClonerBlockEntity be = place(helper, 40_000, 1000);
        for (int i = 0; i < 8; i++)
            be.getItems().setStackInSlot(1 + i, new ItemStack(Items.DIRT));
        // 64 is a full bread stack, so the copy cannot merge into it, and every other output holds
        // dirt.
        be.getItems().setStackInSlot(1, new ItemStack(Items.BREAD, 64));
        be.getItems().setStackInSlot(0, new ItemStack(Items.BREAD));

        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, be.getState() == FoodClonerBlockEntity.State.OUTPUT_FULL,
                            "state should be OUTPUT_FULL: " + be.getState());
                    check(helper, be.getEnergy().getEnergyStored() == 40_000,
                            "nothing may be spent while the outputs are full");
                    // Slot 1 + 5 is output index 5, the one the wait below checks.
                    be.getItems().setStackInSlot(1 + 5, ItemStack.EMPTY);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be, 5).is(Items.BREAD),
                        "the copy should go to the freed output"))
                .thenSucceed();
    }

    /// The logic chip recipe in the Precision Assembler and the food cloner crafting recipe.
    ///
    /// - the logic chip recipe is in the game
    /// - a Notch apple in a data chip cross = stage 1
    /// - a normal golden apple does not match
    /// - the machine can be crafted
    @GameTest(template = EMPTY)
    public static void chipAndMachineRecipes(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // The recipe must exist under CHIP_RECIPE, be a precision assembly, and give the food
        // cloner logic chip.
        check(helper, manager.byKey(CHIP_RECIPE).isPresent()
                        && manager.byKey(CHIP_RECIPE).get().value() instanceof PrecisionAssemblyRecipe recipe
                        && recipe.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_FOOD_CLONER.get()),
                "logic chip recipe for the food cloner missing");
        // Notch apple in the center cell, data chips in a cross: stage 1 (index 0).
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(),
                        crossWith(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE)))
                        .filter(m -> m.holder().id().equals(CHIP_RECIPE) && m.stage() == 0).isPresent(),
                "a Notch apple with data chips must be stage 1 of the food cloner chip");
        // A normal golden apple does not match any precision assembly.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(),
                        crossWith(new ItemStack(Items.GOLDEN_APPLE))).isEmpty(),
                "a plain golden apple must not match");

        // Reinforced iron plates in the corners, the logic chip on top, glass at the sides,
        // the machine frame in the center and a crystal below.
        ItemStack r = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack l = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_FOOD_CLONER.get());
        ItemStack g = new ItemStack(Items.GLASS);
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack c = new ItemStack(ModItems.CRYSTAL_NORMAL.get());
        // Row-major order: r l r / g f g / r c r.
        CraftingInput input = CraftingInput.of(3, 3, List.of(r, l, r.copy(), g, f, g.copy(), r.copy(), c, r.copy()));
        ItemStack out = manager.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> ((CraftingRecipe) h.value()).assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(FoodClonerRegistry.ITEM.get()),
                "recipe should craft the food cloner, got " + out);
        helper.succeed();
    }

    /// Data chips in the cross of the precision assembler, the given item in the center.
    private static AssemblyInput crossWith(ItemStack center) {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        // The grid is row-major 3x3: 1, 3, 5 and 7 are the edge cells of the cross, and 4 is the
        // centre.
        Map<Integer, ItemStack> cells = Map.of(
                1, chip, 3, chip, 4, center, 5, chip, 7, chip);
        List<ItemStack> grid = new ArrayList<>();
        // Each cell gets its own copy, so the one chip stack is never shared between cells. Cells
        // not in the map stay empty.
        for (int i = 0; i < 9; i++) grid.add(cells.getOrDefault(i, ItemStack.EMPTY).copy());
        return new AssemblyInput(grid);
    }
}
