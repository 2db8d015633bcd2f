/*
 * In-game tests for the imag fusor machine: recipe loading, crafting the block, fusing a crystal,
 * refusing to work on too little liquid, emptying fluid containers, and its fluid and item
 * capabilities. Each machine test calls place to put a powered fusor at POS, then drives it by
 * writing its item slots directly or through capabilities and checking the results at set ticks.
 * The tests use slot 0 for the input crystal, slot 1 for the output, slot 2 for liquid containers
 * and slot 4 for returned empty containers.
 */
package com.bribevan.gametest;

import com.bribevan.block.ImagFusorBlock;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template "empty" resolves inside the bribevan namespace rather than
 * under a name built from this class.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagFusorGameTests {

    private static final String EMPTY = "empty";
    /**
     * Relative to the test structure, so calls that query the level directly convert it with
     * absolutePos first.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * helper.fail throws, so a false condition stops the test at the first failed check.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /** Places a fusor holding 2000 energy, and returns its block entity. */
    private static ImagFusorBlockEntity place(GameTestHelper helper) {
        helper.setBlock(POS, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        // fail throws, but the compiler cannot tell, so the explicit throw is what lets the
        // pattern variable be stay in scope after the if.
        if (!(helper.getBlockEntity(POS) instanceof ImagFusorBlockEntity be)) {
            helper.fail("imag fusor block entity missing");
            throw new IllegalStateException();
        }
        // 2000 covers one crystal_low fusion: 120 ticks at 12 per tick uses 1440.
        be.getEnergy().setEnergy(2_000);
        return be;
    }

    @GameTest(template = EMPTY)
    public static void recipesLoad(GameTestHelper helper) {
        var manager = helper.getLevel().getRecipeManager();

        // An exact count, so adding or removing any imag fusor recipe makes this test fail.
        var fusor = manager.getAllRecipesFor(ModRecipes.IMAG_FUSOR.get());
        check(helper, fusor.size() == 2, "expected 2 imag fusor recipes, got " + fusor.size());

        var normal = ImagFusorBlockEntity.findRecipe(helper.getLevel(), new ItemStack(ModItems.CRYSTAL_LOW.get()))
                .map(RecipeHolder::value).orElse(null);
        check(helper, normal != null && normal.liquid() == 3000 && normal.time() == 120
                      && normal.energyPerTick() == 12 && normal.result().is(ModItems.CRYSTAL_NORMAL.get()),
                "crystal_low recipe wrong: " + normal);

        var pure = ImagFusorBlockEntity.findRecipe(helper.getLevel(), new ItemStack(ModItems.CRYSTAL_NORMAL.get()))
                .map(RecipeHolder::value).orElse(null);
        check(helper, pure != null && pure.liquid() == 8000 && pure.result().is(ModItems.CRYSTAL_PURE.get()),
                "crystal_normal recipe wrong: " + pure);

        // The three crafting recipes are looked up by id in the bribevan namespace rather than by
        // matching a grid.
        for (String id : new String[]{"imag_fusor", "imag_fusor_converter", "imag_fusor_converter_mirrored"}) {
            check(helper, manager.byKey(ResourceLocation.fromNamespaceAndPath("bribevan", id)).isPresent(),
                    "missing crafting recipe " + id);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void blockCraftsFromFirstVariant(GameTestHelper helper) {
        var p = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        var c = new ItemStack(ModItems.CRYSTAL_LOW.get());
        var k = new ItemStack(ModItems.CALC_CHIP.get());
        var f = new ItemStack(ModItems.MACHINE_FRAME.get());
        var u = new ItemStack(ModItems.MATTER_UNIT.get());
        // The first shape: plate crystal plate / calc frame calc / plate unit plate.
        CraftingInput input = CraftingInput.of(3, 3,
                List.of(p, c, p.copy(), k, f, k.copy(), p.copy(), u, p.copy()));
        // getRecipeFor matches the grid against every crafting recipe; if none matches, out is the
        // empty stack and the check below fails with a readable message.
        var out = helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.IMAG_FUSOR.get()), "first recipe should craft the imag fusor, got " + out);
        helper.succeed();
    }

    /**
     * The 300-tick timeout leaves room beyond the 120 ticks the recipe takes.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void fusesCrystalWithThreeUnits(GameTestHelper helper) {
        ImagFusorBlockEntity be = place(helper);
        var items = be.getItems();
        items.setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));
        // Each phase liquid unit adds 1000 mB, as the bucket test shows, so three units give
        // exactly the 3000 mB the recipe needs.
        items.setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 3));

        // Tick 60 is halfway through the 120-tick run: all liquid should already be in the tank,
        // no output should exist yet and the block state should show it working.
        helper.runAtTickTime(60, () -> {
            check(helper, items.getStackInSlot(1).isEmpty(), "finished too early");
            check(helper, be.getTank().getFluidAmount() == 3000,
                    "tank should hold 3000 mB, has " + be.getTank().getFluidAmount());
            check(helper, helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "fusor should be working");
        });

        // succeedWhen runs these assertions every tick until all pass or the timeout is reached,
        // so a failed assertion here only means not done yet.
        helper.succeedWhen(() -> {
            helper.assertTrue(items.getStackInSlot(1).is(ModItems.CRYSTAL_NORMAL.get()), "no crystal_normal yet");
            helper.assertTrue(be.getTank().getFluidAmount() == 0, "tank should be empty");
            helper.assertTrue(items.getStackInSlot(0).isEmpty(), "input not consumed");
            // Three units must come back, merged into one stack of three.
            var empties = items.getStackInSlot(4);
            helper.assertTrue(empties.is(ModItems.MATTER_UNIT.get()) && empties.getCount() == 3,
                    "expected 3 empty units");
            // Guards against output that appears before the full recipe time has passed.
            helper.assertTrue(helper.getTick() >= 120, "finished before 120 ticks");
            helper.assertFalse(helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "fusor should be idle again");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void notEnoughLiquidDoesNothing(GameTestHelper helper) {
        ImagFusorBlockEntity be = place(helper);
        var items = be.getItems();
        items.setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));
        items.setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2)); // 2000 mB < 3000

        // By tick 160 a run that had started would be past its 120 ticks, so an empty output shows
        // it never started.
        helper.runAtTickTime(160, () -> {
            check(helper, items.getStackInSlot(1).isEmpty(), "should not craft with 2000 mB");
            check(helper, items.getStackInSlot(0).getCount() == 1, "input must stay");
            check(helper, be.getTank().getFluidAmount() == 2000, "tank should keep 2000 mB");
            check(helper, !helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "should not be working");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void bucketAndUnitReturnEmptyContainers(GameTestHelper helper) {
        ImagFusorBlockEntity be = place(helper);
        var items = be.getItems();

        // Tick 3 checks that the bucket was drained into the tank and the empty bucket came back
        // in slot 4. A unit is then put in slot 2, which must wait because slot 4 holds a
        // different item. Slot 4 is cleared at tick 6, so by tick 9 the unit should have been
        // drained as well.
        items.setStackInSlot(2, new ItemStack(ModItems.PHASE_LIQUID_BUCKET.get()));
        helper.runAtTickTime(3, () -> {
            check(helper, be.getTank().getFluidAmount() == 1000, "bucket should add 1000 mB");
            check(helper, items.getStackInSlot(4).is(Items.BUCKET), "should return a bucket");
            items.setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        });
        helper.runAtTickTime(6, () -> {
            check(helper, be.getTank().getFluidAmount() == 1000, "unit must wait while the output holds a bucket");
            items.setStackInSlot(4, ItemStack.EMPTY);
        });
        helper.runAtTickTime(9, () -> {
            check(helper, be.getTank().getFluidAmount() == 2000, "unit should add 1000 mB");
            check(helper, items.getStackInSlot(4).is(ModItems.MATTER_UNIT.get()), "should return an empty matter unit");
            check(helper, items.getStackInSlot(2).isEmpty(), "unit slot should be empty");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void fluidCapabilityFillsOnlyPhaseLiquid(GameTestHelper helper) {
        ImagFusorBlockEntity be = place(helper);
        // Level capability lookups take world coordinates; the side asked for is north.
        var handler = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, helper.absolutePos(POS), Direction.NORTH);
        check(helper, handler != null, "fluid capability missing");

        // EXECUTE really fills, so a return of 0 shows water was refused outright and not only in
        // a simulation.
        check(helper, handler.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
                "water accepted");

        // An over-full fill takes only what fits.
        int filled = handler.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 10_000), IFluidHandler.FluidAction.EXECUTE);
        // Starting empty, a 10,000 mB offer yields 8000, which is then the tank's full amount, as
        // the last check below confirms.
        check(helper, filled == 8000, "should fill up to 8000 mB, filled " + filled);
        // Pipes must not be able to drain the tank.
        check(helper, handler.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "pipes must not drain the tank");
        check(helper, be.getTank().getFluidAmount() == 8000, "tank should be full");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void itemCapabilityIsSided(GameTestHelper helper) {
        ImagFusorBlockEntity be = place(helper);
        BlockPos abs = helper.absolutePos(POS);
        // The same handler type is queried from three faces, because what it accepts and releases
        // depends on the face.
        var top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP);
        var side = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.EAST);
        var bottom = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.DOWN);
        check(helper, top != null && side != null && bottom != null, "item capability missing");

        var crystal = new ItemStack(ModItems.CRYSTAL_LOW.get());
        // simulate false really inserts, so the crystal now sits in slot 0.
        check(helper, top.insertItem(0, crystal, false).isEmpty(), "top should accept crystals");
        // Simulated, so slot 0 is left holding the crystal; a non-empty remainder means dirt was
        // refused.
        check(helper, !top.insertItem(0, new ItemStack(Items.DIRT), true).isEmpty(), "input must reject non-recipe items");
        // Units come in from the side, never from the top.
        var unit = new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get());
        // Simulated from the top only; the side insert below is real and fills slot 2.
        check(helper, !top.insertItem(2, unit, true).isEmpty(), "top must not take units");
        check(helper, side.insertItem(2, unit, false).isEmpty(), "side should take units");

        // Writing the slot directly bypasses the sided handlers, so output can be staged without
        // running a recipe.
        be.getItems().setStackInSlot(1, new ItemStack(ModItems.CRYSTAL_NORMAL.get()));
        check(helper, side.extractItem(1, 1, true).isEmpty(), "side must not extract output");
        // A real extract, so the output slot is emptied here.
        check(helper, bottom.extractItem(1, 1, false).is(ModItems.CRYSTAL_NORMAL.get()), "bottom should extract the output");
        helper.succeed();
    }
}
