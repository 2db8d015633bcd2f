/*
 * Game tests for the imag tube, a two-block machine that turns an input item into a result using
 * stored energy and phase liquid. Each transmutation test places the tube with `place`, sets its
 * energy and tank directly, and loads the input slot either through a side item handler or by
 * writing slot 0 itself. It then checks state, progress, slots and resource levels at scheduled
 * ticks. Expected costs are read from the loaded transmutation recipes, so the checks follow the
 * recipe data rather than fixed numbers. Other tests cover placing and breaking both halves with a
 * survival player, and the precision assembly and crafting recipes that produce the chip and the
 * tube.
 */
package com.bribevan.gametest;

import com.bribevan.assembler.AssemblyInput;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.imagtube.ImagTransmutationRecipe;
import com.bribevan.imagtube.ImagTubeBlock;
import com.bribevan.imagtube.ImagTubeBlockEntity;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.registry.ModFluids;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The holder registers these tests under the bribevan namespace, and disabling the template prefix
 * makes the plain name in EMPTY resolve as the structure name without the class name in front.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagTubeGameTests {

    /**
     * Structure template name shared by every test in this class.
     */
    private static final String EMPTY = "empty";
    /**
     * Relative position of the lower half; the upper half is always POS.above().
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);
    /**
     * Id of the precision assembly recipe for the tube's logic chip, compared against the holder
     * id that findMatch returns.
     */
    private static final ResourceLocation CHIP_RECIPE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "precision_assembly/logic_chip_imag_tube");

    /**
     * Fails only on a false condition; GameTestHelper.fail throws, so nothing after a failed check
     * in the same block runs.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    /** Places a tube with the given energy and optional phase liquid. */
    private static ImagTubeBlockEntity place(GameTestHelper helper, int energy, int liquid) {
        // The block's own place method builds both halves at once, facing north, so the tests
        // never set the two states by hand.
        ImagTubeBlock block = ImagTubeRegistry.BLOCK.get();
        block.place(helper.getLevel(), helper.absolutePos(POS), Direction.NORTH);
        if (!(helper.getBlockEntity(POS) instanceof ImagTubeBlockEntity be)) {
            helper.fail("imag tube block entity missing");
            // fail never returns, but the compiler does not know that; the throw lets the pattern
            // variable be stay in scope after the if.
            throw new IllegalStateException();
        }
        // Energy is set rather than inserted, so the stored amount is exact and is not limited by
        // any receive rate.
        be.getEnergy().setEnergy(energy);
        // A liquid of 0 skips the fill entirely, giving an empty tank for the no-liquid test.
        if (liquid > 0) {
            be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), liquid), IFluidHandler.FluidAction.EXECUTE);
        }
        return be;
    }

    private static ImagTransmutationRecipe recipe(GameTestHelper helper, String path) {
        // Looks up the id bribevan:imag_transmutation/<path>, so "gold_ingot" resolves to
        // bribevan:imag_transmutation/gold_ingot.
        Optional<RecipeHolder<?>> holder = helper.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "imag_transmutation/" + path));
        // Fails both when the id is missing and when it names a recipe of a different type.
        if (holder.isEmpty() || !(holder.get().value() instanceof ImagTransmutationRecipe recipe)) {
            helper.fail("transmutation recipe missing: " + path);
            throw new IllegalStateException();
        }
        return recipe;
    }

    /**
     * Reads the raw item handler, which has no side rules: slot 0 is the input and slot 1 the
     * output.
     */
    private static ItemStack input(ImagTubeBlockEntity be) {
        return be.getItems().getStackInSlot(0);
    }

    private static ItemStack output(ImagTubeBlockEntity be) {
        return be.getItems().getStackInSlot(1);
    }

    /** Full cycle: iron in from the top, liquid and energy paid, gold out. */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void transmutesWithExactCost(GameTestHelper helper) {
        ImagTransmutationRecipe gold = recipe(helper, "gold_ingot");
        // Guards the arithmetic below: with 4 iron per craft, 5 ingots allow one craft, leaving 1
        // iron and giving 1 gold.
        check(helper, gold.ingredient().count() == 4 && gold.result().is(Items.GOLD_INGOT),
                "gold recipe changed");
        int energy = 40_000;
        int liquid = 1_000;
        ImagTubeBlockEntity be = place(helper, energy, liquid);
        // items go in from the top, like a hopper would
        IItemHandler top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(POS.above()), Direction.UP);
        check(helper, top != null, "the upper half must expose the item handler");
        ItemStack left = top.insertItem(0, new ItemStack(Items.IRON_INGOT, 5), false);
        check(helper, left.isEmpty(), "iron ingots must go in from the top");

        // By tick 20 the machine must be running, and both halves must show the WORKING property,
        // not just the lower half that holds the block entity.
        helper.runAtTickTime(20, () -> {
            check(helper, be.getState() == ImagTubeBlockEntity.State.WORKING,
                    "should be working: " + be.getState());
            check(helper, helper.getBlockState(POS).getValue(ImagTubeBlock.WORKING), "lower half should look working");
            check(helper, helper.getBlockState(POS.above()).getValue(ImagTubeBlock.WORKING), "upper half should look working");
        });
        // succeedWhen re-runs these assertions each tick until all pass or the 400-tick timeout
        // ends the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(output(be).is(Items.GOLD_INGOT) && output(be).getCount() == 1, "no gold yet");
            helper.assertTrue(input(be).is(Items.IRON_INGOT) && input(be).getCount() == 1,
                    "one iron ingot should remain, got " + input(be));
            // Exactly one recipe's energy must be gone, e.g. 40000 minus gold.energy(); a second,
            // partly paid craft would make this fail.
            helper.assertTrue(be.getEnergy().getEnergyStored() == energy - gold.energy(),
                    "energy used wrong: " + be.getEnergy().getEnergyStored());
            helper.assertTrue(be.getTank().getFluidAmount() == liquid - gold.liquid(),
                    "liquid used wrong: " + be.getTank().getFluidAmount());
            // One iron is left, fewer than the 4 the recipe needs, so the machine must wait in
            // NEED_MORE rather than return to IDLE.
            helper.assertTrue(be.getState() == ImagTubeBlockEntity.State.NEED_MORE,
                    "should wait for more iron: " + be.getState());
            // a hopper underneath takes the result
            ItemStack pulled = be.getItemHandler(Direction.DOWN).extractItem(1, 1, true);
            helper.assertTrue(pulled.is(Items.GOLD_INGOT), "a hopper below must take the result");
        });
    }

    /** Items without a recipe are refused, the bottom takes nothing in, and nothing starts. */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void inputWithoutRecipeDoesNotStart(GameTestHelper helper) {
        ImagTubeBlockEntity be = place(helper, 40_000, 1_000);
        // the top refuses items without a recipe, the bottom refuses everything
        check(helper, be.getItemHandler(Direction.UP)
                        .insertItem(0, new ItemStack(Items.STICK), false).getCount() == 1,
                "a stick has no recipe: must be refused");
        check(helper, be.getItemHandler(Direction.DOWN)
                        .insertItem(0, new ItemStack(Items.STONE), false).getCount() == 1,
                "the bottom does not take items in");
        // Writing slot 0 directly gets past the top filter, so this checks that the machine itself
        // does not start on an item without a recipe.
        be.getItems().setStackInSlot(0, new ItemStack(Items.STICK));
        // Everything must be unchanged after 30 ticks; succeed is called directly because only
        // this one moment is checked.
        helper.runAtTickTime(30, () -> {
            check(helper, be.getState() == ImagTubeBlockEntity.State.IDLE,
                    "should stay idle: " + be.getState());
            check(helper, be.getProgress() == 0, "no progress without a recipe");
            check(helper, output(be).isEmpty() && input(be).is(Items.STICK), "nothing may change");
            check(helper, be.getEnergy().getEnergyStored() == 40_000, "no energy used");
            check(helper, be.getTank().getFluidAmount() == 1_000, "no liquid used");
            helper.succeed();
        });
    }

    /** Without liquid the machine waits without burning energy, then finishes once liquid is added. */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void pausesWithoutLiquid(GameTestHelper helper) {
        ImagTransmutationRecipe normal = recipe(helper, "crystal_normal");
        // The tank starts empty, so the machine can only reach NO_LIQUID while energy is
        // plentiful.
        ImagTubeBlockEntity be = place(helper, 40_000, 0);
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));

        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, be.getState() == ImagTubeBlockEntity.State.NO_LIQUID,
                            "state should be NO_LIQUID: " + be.getState());
                    check(helper, be.getProgress() == 0, "no progress without liquid");
                    check(helper, be.getEnergy().getEnergyStored() == 40_000,
                            "no energy may be used without liquid");
                    check(helper, !helper.getBlockState(POS).getValue(ImagTubeBlock.WORKING),
                            "must not look working");
                    // Exactly one recipe's worth of liquid is added, so the tank reading 0
                    // afterwards proves the full amount was used.
                    be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), normal.liquid()),
                            IFluidHandler.FluidAction.EXECUTE);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be).is(ModItems.CRYSTAL_NORMAL.get()),
                        "not done yet"))
                .thenExecute(() -> {
                    check(helper, be.getTank().getFluidAmount() == 0, "the recipe liquid must be used");
                    // the whole recipe energy was used
                    check(helper, be.getEnergy().getEnergyStored() == 40_000 - normal.energy(),
                            "energy used wrong");
                })
                .thenSucceed();
    }

    /** Without energy the machine freezes at its exact progress and resumes with it. */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void pausesWithoutEnergy(GameTestHelper helper) {
        ImagTransmutationRecipe dirt = recipe(helper, "dirt");
        // No energy but plenty of liquid, so the only thing that can block progress is energy.
        ImagTubeBlockEntity be = place(helper, 0, 1_000);
        be.getItems().setStackInSlot(0, new ItemStack(Items.STONE));

        // progress seen at the second pause, checked again after resuming
        int[] progress = new int[1];
        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    check(helper, be.getState() == ImagTubeBlockEntity.State.NO_ENERGY,
                            "state should be NO_ENERGY: " + be.getState());
                    check(helper, be.getProgress() == 0, "no progress without energy");
                    // enough energy for half the recipe
                    be.getEnergy().setEnergy(dirt.energy() / 2);
                })
                .thenExecuteAfter(dirt.time(), () -> {
                    progress[0] = be.getProgress();
                    check(helper, be.getState() == ImagTubeBlockEntity.State.NO_ENERGY,
                            "should pause again: " + be.getState());
                    check(helper, progress[0] > 0 && progress[0] < dirt.time(),
                            "half done, got " + progress[0]);
                    check(helper, output(be).isEmpty() && be.getTank().getFluidAmount() == 1_000,
                            "nothing is used until it finishes");
                    be.getEnergy().setEnergy(40_000);
                })
                .thenExecuteAfter(1, () -> check(helper, be.getProgress() == progress[0] + 1,
                        "progress must continue from where it stopped"))
                .thenWaitUntil(() -> helper.assertTrue(output(be).is(Items.DIRT), "not done yet"))
                .thenExecute(() -> {
                    check(helper, be.getTank().getFluidAmount() == 1_000 - dirt.liquid(), "liquid used wrong");
                    // Total energy drawn across both phases equals the full cost: E/2 before the
                    // refill plus E - E/2 after it, so the reading is 40000 minus the second part.
                    check(helper, be.getEnergy().getEnergyStored()
                            == 40_000 - (dirt.energy() - dirt.energy() / 2), "energy used wrong: "
                            + be.getEnergy().getEnergyStored());
                })
                .thenSucceed();
    }

    /** One two-block tube per placement; breaking either half removes the whole tube. */
    @GameTest(template = EMPTY)
    public static void placesAndBreaksAsTwoBlocks(GameTestHelper helper) {
        // Survival mode makes the break follow survival rules, so the broken tube drops as an item
        // to count.
        ServerPlayer player = RailgunGameTests.player(helper);
        player.setGameMode(GameType.SURVIVAL);
        // Floor block at (2,1,1); the tube is placed on its top face, so its lower half sits at
        // lower and its upper half above it.
        BlockPos floor = new BlockPos(2, 1, 1);
        BlockPos lower = floor.above();
        helper.setBlock(floor, Blocks.STONE);

        // use returns true when nothing was placed, so the negation requires this placement to
        // succeed.
        check(helper, !use(helper, player, floor), "test setup: nothing should block placing");
        BlockState low = helper.getBlockState(lower);
        BlockState high = helper.getBlockState(lower.above());
        check(helper, low.is(ImagTubeRegistry.BLOCK.get()) && low.getValue(ImagTubeBlock.HALF) == DoubleBlockHalf.LOWER,
                "lower half missing: " + low);
        check(helper, high.is(ImagTubeRegistry.BLOCK.get()) && high.getValue(ImagTubeBlock.HALF) == DoubleBlockHalf.UPPER,
                "upper half missing: " + high);
        check(helper, helper.getBlockEntity(lower) instanceof ImagTubeBlockEntity, "block entity in the lower half");

        // breaking the upper half drops one tube item and takes both halves
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(helper.absolutePos(lower.above()));
        check(helper, helper.getBlockState(lower).isAir() && helper.getBlockState(lower.above()).isAir(),
                "breaking the upper half removes both");
        // Breaking either half must drop exactly one item; a count of 2 would mean both halves
        // dropped one.
        check(helper, tubesAround(helper, lower) == 1, "exactly one tube item (upper broken), got "
                + tubesAround(helper, lower));

        // and breaking the lower half does the same - still exactly one item
        killItems(helper, lower);
        // Re-places the tube; the result is not checked here because the air checks that follow
        // show whether the break removed both halves.
        use(helper, player, floor);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(helper.absolutePos(lower));
        check(helper, helper.getBlockState(lower).isAir() && helper.getBlockState(lower.above()).isAir(),
                "breaking the lower half removes both");
        check(helper, tubesAround(helper, lower) == 1, "exactly one tube item (lower broken), got "
                + tubesAround(helper, lower));
        killItems(helper, lower);

        // no room for the upper half: no placement
        helper.setBlock(lower.above(), Blocks.STONE);
        use(helper, player, floor);
        check(helper, helper.getBlockState(lower).isAir(), "must not place when the upper half does not fit");
        helper.succeed();
    }

    /** Gives the player a tube and uses it on top of the floor block; true if nothing was placed. */
    private static boolean use(GameTestHelper helper, ServerPlayer player, BlockPos floor) {
        // Replacing the held stack each call gives a fresh tube even after an earlier placement
        // used one up.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ImagTubeRegistry.ITEM.get()));
        BlockPos abs = helper.absolutePos(floor);
        // The hit is at the centre of the floor block's top face with Direction.UP, as when a
        // player clicks the top of the block.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false)));
        return !helper.getBlockState(floor.above()).is(ImagTubeRegistry.BLOCK.get());
    }

    private static int tubesAround(GameTestHelper helper, BlockPos rel) {
        // The block's box grown by 2 on every side is a 5x5x5 region; stack counts are summed, so
        // one entity holding 2 tubes counts as 2.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(rel)).inflate(2))
                .stream().filter(e -> e.getItem().is(ImagTubeRegistry.ITEM.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** Removes dropped items near the position so later counts start clean. */
    private static void killItems(GameTestHelper helper, BlockPos rel) {
        // Discards every item entity in the same 5x5x5 region that tubesAround counts.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(rel)).inflate(2))
                .forEach(Entity::discard);
    }

    /** Both crafting routes and the datapack-loaded transmutation recipes. */
    @GameTest(template = EMPTY)
    public static void chipAndMachineRecipes(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // the logic chip comes from a precision assembly recipe
        check(helper, manager.byKey(CHIP_RECIPE).isPresent()
                        && manager.byKey(CHIP_RECIPE).get().value() instanceof PrecisionAssemblyRecipe recipe
                        && recipe.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_TUBE.get()),
                "logic chip recipe for the imag tube missing");
        // only a filled matter unit matches the first stage
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(),
                        crossWith(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get())))
                        .filter(m -> m.holder().id().equals(CHIP_RECIPE) && m.stage() == 0).isPresent(),
                "a filled matter unit with data chips must be stage 1 of the tube chip");
        // The same cross with an unfilled matter unit must match no recipe at all, not just a
        // different stage.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(),
                        crossWith(new ItemStack(ModItems.MATTER_UNIT.get()))).isEmpty(),
                "an empty matter unit must not match");
        // the imag tube itself is a 3x3 crafting recipe
        ItemStack k = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        ItemStack l = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_TUBE.get());
        ItemStack g = new ItemStack(Items.GLASS);
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack r = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        // Cells go row by row: plate, chip, plate; glass, frame, glass; reinforced plate, glass,
        // reinforced plate. The copy calls give each cell its own stack instance.
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                k, l, k.copy(), g, f, g.copy(), r, g.copy(), r.copy()));
        // Finds the crafting recipe for the grid and assembles its result, or yields an empty
        // stack when nothing matches, so the check below can print what came out.
        ItemStack out = manager.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ImagTubeRegistry.ITEM.get()), "recipe should craft the imag tube, got " + out);
        // A lower bound rather than an exact count, so adding more transmutation recipes does not
        // break the test.
        check(helper, manager.getAllRecipesFor(ImagTubeRegistry.RECIPE_TYPE.get()).size() >= 10,
                "expected the transmutation recipes to load");
        helper.succeed();
    }

    /** A 3x3 grid with data chips on the four sides of the given center item. */
    private static AssemblyInput crossWith(ItemStack center) {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        // In a row-major 3x3 grid, indices 1, 3, 5 and 7 are the middle of each side and 4 is the
        // centre; all other cells stay empty.
        Map<Integer, ItemStack> cells = Map.of(1, chip, 3, chip, 4, center, 5, chip, 7, chip);
        List<ItemStack> grid = new ArrayList<>();
        // Each cell is copied, so the single chip stack in the map never appears as the same
        // instance in several slots.
        for (int i = 0; i < 9; i++) grid.add(cells.getOrDefault(i, ItemStack.EMPTY).copy());
        return new AssemblyInput(grid);
    }
}
