/*
 * Game tests that place one squeezer block at a fixed spot in an empty structure and check how it
 * behaves: how pear yields add up, the crafting recipe, filling units from the tank, the sided
 * fluid, item and energy capabilities, and pausing when there is no energy. Each test calls
 * place() to create the block with a known charge and then sets up items or the tank directly
 * through the block entity's accessors. Some tests check at once. Others schedule checks at set
 * ticks with runAtTickTime or poll with succeedWhen until the conditions hold. The check helper
 * turns a false condition into a test failure.
 */
package com.bribevan.gametest;

import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.block.ImagSqueezerBlock;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.energy.DirectChargeable;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.WirelessLinking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Game tests for the Imag Squeezer. Six Imag Pears squeeze out exactly one Matter
 * Unit (1000 mB) of Phase Liquid.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagSqueezerGameTests {

    /**
     * Template name shared by every test. Because of PrefixGameTestTemplate(false), it is used as
     * written, without the class name in front.
     */
    private static final String EMPTY = "empty";
    /**
     * Position inside the test structure. Lookups through helper.getLevel() need it converted with
     * helper.absolutePos first.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * helper.fail throws, so the first false condition ends the test and no later checks run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * The throw after fail is needed for the code to compile: the pattern variable be is only in
     * scope after the if because that branch cannot finish normally.
     */
    private static ImagSqueezerBlockEntity place(GameTestHelper helper, int energy) {
        helper.setBlock(POS, ModBlocks.IMAG_SQUEEZER.get().defaultBlockState());
        if (!(helper.getBlockEntity(POS) instanceof ImagSqueezerBlockEntity be)) {
            helper.fail("imag squeezer block entity missing");
            throw new IllegalStateException();
        }
        // Energy is set directly so each test starts from a known charge. Tests that pass 0 expect
        // nothing that needs power to happen.
        be.getEnergy().setEnergy(energy);
        return be;
    }

    private static FluidStack phase(int amount) {
        return new FluidStack(ModFluids.PHASE_LIQUID.get(), amount);
    }

    // --- Pure and registration checks ---

    @GameTest(template = EMPTY)
    public static void yieldPerPearAddsUpToOneUnit(GameTestHelper helper) {
        // The per-pear yields of one batch of six must add up to exactly 1000 mB.
        int sum = 0;
        // n is the pear's index within a batch of six. The tick-45 check in
        // sixPearsGiveExactlyOneThousand expects index 0 to give 166 mB, so indices 1 to 5 must
        // together give 834 mB for the sum to reach 1000.
        for (int n = 0; n < 6; n++) {
            sum += ImagSqueezerBlockEntity.mbForPear(n);
        }
        check(helper, sum == 1000, "6 pears should give exactly 1000 mB, got " + sum);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void recipeAndRegistrationLoad(GameTestHelper helper) {
        // Looks up the recipe by its id only. The lookup below checks that the grid actually
        // matches it.
        check(helper, helper.getLevel().getRecipeManager()
                        .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "imag_squeezer"))
                        .isPresent(),
                "missing crafting recipe imag_squeezer");

        ItemStack p = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        ItemStack s = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_SQUEEZER.get());
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack u = new ItemStack(ModItems.MATTER_UNIT.get());
        // The grid has plates in all four corners, the chip in the top middle, the frame in the
        // centre and an empty unit in the bottom middle. Copies keep each slot as its own stack.
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                p, s, p.copy(),
                ItemStack.EMPTY, f, ItemStack.EMPTY,
                p.copy(), u, p.copy()));
        // A failed match becomes ItemStack.EMPTY, so the check below fails with the empty stack
        // shown in its message instead of throwing.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.IMAG_SQUEEZER.get()), "recipe should craft the squeezer, got " + out);
        helper.succeed();
    }

    // --- The six-pears-per-unit rule ---

    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void sixPearsGiveExactlyOneThousand(GameTestHelper helper) {
        // Six pears at 40 ticks each take at least 240 ticks and end at exactly 1000 mB.
        ImagSqueezerBlockEntity be = place(helper, 2000);
        ItemStackHandler items = be.getItems();
        // Slot 0 is the pear input. The whole batch of six is loaded at once, so it runs without
        // any refill.
        items.setStackInSlot(0, new ItemStack(ModItems.IMAG_PEAR.get(), 6));
        helper.runAtTickTime(20, () -> {
            // At tick 20 the first pear is only about half done. An empty tank here shows that
            // liquid is added only when a pear finishes, not bit by bit.
            check(helper, be.getTank().getFluidAmount() == 0, "no liquid before the first pear is done");
            check(helper, helper.getBlockState(POS).getValue(ImagSqueezerBlock.WORKING), "squeezer should be working");
        });
        // Tick 45 falls just after the first 40-tick cycle. The pear count dropping from 6 to 5
        // shows the pear is used up when it finishes, not when it starts.
        helper.runAtTickTime(45, () -> {
            // The first pear gives 166 mB and is consumed.
            check(helper, be.getTank().getFluidAmount() == 166,
                    "first pear should give 166 mB, has " + be.getTank().getFluidAmount());
            check(helper, items.getStackInSlot(0).getCount() == 5, "one pear consumed");
        });
        // succeedWhen runs these assertions again each tick until all of them pass or the 400-tick
        // timeout runs out.
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getTank().getFluidAmount() == 1000,
                    "tank should hold exactly 1000 mB, has " + be.getTank().getFluidAmount());
            helper.assertTrue(items.getStackInSlot(0).isEmpty(), "pears left");
            // The pear counter is the position within the batch. After the sixth pear it must be
            // back at 0, so the next batch starts again at index 0.
            helper.assertTrue(be.getPearCount() == 0, "batch counter should wrap to 0");
            // Guards against the machine finishing faster than six full 40-tick cycles.
            helper.assertTrue(helper.getTick() >= 240, "finished before 6 x 40 ticks");
            helper.assertFalse(helper.getBlockState(POS).getValue(ImagSqueezerBlock.WORKING),
                    "should be idle again");
        });
    }

    // --- Output slot ---

    @GameTest(template = EMPTY)
    public static void fillsAnEmptyUnit(GameTestHelper helper) {
        // The machine is placed with no energy, yet filling is expected by tick 3. The test
        // therefore expects filling the output to happen without power.
        ImagSqueezerBlockEntity be = place(helper, 0);
        be.getTank().fill(phase(1500), IFluidHandler.FluidAction.EXECUTE);
        // Two empty units: 1500 mB is only enough to fill one.
        be.getItems().setStackInSlot(1, new ItemStack(ModItems.MATTER_UNIT.get(), 2));
        // Worked through: 1500 mB fills one unit and leaves 500 mB. That is short of another 1000,
        // so one empty unit stays in slot 1.
        helper.runAtTickTime(3, () -> {
            ItemStack out = be.getItems().getStackInSlot(2);
            check(helper, out.is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()) && out.getCount() == 1,
                    "should output one filled unit, got " + out);
            check(helper, be.getTank().getFluidAmount() == 500,
                    "tank should keep 500 mB, has " + be.getTank().getFluidAmount());
            check(helper, be.getItems().getStackInSlot(1).getCount() == 1, "second empty unit must wait for more liquid");
            helper.succeed();
        });
    }

    // --- Capabilities ---

    @GameTest(template = EMPTY)
    public static void fluidCapabilityOnlyDrains(GameTestHelper helper) {
        ImagSqueezerBlockEntity be = place(helper, 0);
        be.getTank().fill(phase(2000), IFluidHandler.FluidAction.EXECUTE);
        // NORTH is just one of the horizontal sides. The test expects this side to allow only
        // draining.
        IFluidHandler handler = helper.getLevel().getCapability(
                Capabilities.FluidHandler.BLOCK, helper.absolutePos(POS), Direction.NORTH);
        check(helper, handler != null, "fluid capability missing");
        // fill returns the amount accepted. Zero means outside fluid cannot enter the tank this
        // way.
        check(helper, handler.fill(phase(1000), IFluidHandler.FluidAction.EXECUTE) == 0,
                "pipes must not fill the tank");
        check(helper, handler.drain(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE).isEmpty(),
                "water must not drain");
        // Draining by amount takes 1500 of the 2000 mB, which the next line confirms by the 500 mB
        // left in the tank.
        FluidStack drained = handler.drain(1500, IFluidHandler.FluidAction.EXECUTE);
        check(helper, drained.getAmount() == 1500 && drained.getFluid().isSame(ModFluids.PHASE_LIQUID.get()),
                "should drain 1500 mB of phase liquid, got " + drained.getAmount());
        check(helper, be.getTank().getFluidAmount() == 500, "tank should keep 500 mB");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void itemCapabilityIsSided(GameTestHelper helper) {
        // Slot 0 holds pears, slot 1 empty units and slot 2 filled units. Each side's handler is
        // tested against the slot it is meant to use.
        ImagSqueezerBlockEntity be = place(helper, 0);
        BlockPos abs = helper.absolutePos(POS);
        IItemHandler top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP);
        IItemHandler side = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.EAST);
        IItemHandler bottom = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.DOWN);
        check(helper, top != null && side != null && bottom != null, "item capability missing");

        ItemStack pear = new ItemStack(ModItems.IMAG_PEAR.get());
        ItemStack empty = new ItemStack(ModItems.MATTER_UNIT.get());
        check(helper, top.insertItem(0, pear, false).isEmpty(), "top should take pears");
        // Passing true only simulates the insert, so nothing is added. A leftover stack that is
        // not empty means the item was rejected.
        check(helper, !top.insertItem(0, new ItemStack(Items.DIRT), true).isEmpty(), "pear slot must reject other items");
        check(helper, side.insertItem(1, empty, false).isEmpty(), "side should take empty units");
        check(helper, !side.insertItem(1, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()), true).isEmpty(),
                "filled units are not input");
        // The bottom face is for taking items out only, so even a valid pear must come back as a
        // leftover.
        check(helper, !bottom.insertItem(0, pear, true).isEmpty(), "bottom takes nothing");

        // Filled units come out of the bottom, not the side.
        be.getItems().setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        // A simulated extract from the side returns nothing, which shows the output slot is closed
        // on that face. The real extract below then takes the item from the bottom.
        check(helper, side.extractItem(2, 1, true).isEmpty(), "side must not extract output");
        check(helper, bottom.extractItem(2, 1, false).is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()),
                "bottom should extract filled units");
        helper.succeed();
    }

    // --- Energy ---

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void noEnergyNoProgress(GameTestHelper helper) {
        ImagSqueezerBlockEntity be = place(helper, 0);
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.IMAG_PEAR.get(), 3));
        helper.runAtTickTime(100, () -> {
            check(helper, be.getTank().getFluidAmount() == 0, "no liquid without energy");
            // The test reads data entry 0 as crafting progress. It must stay 0 after 100 ticks
            // with no energy.
            check(helper, be.getData().get(0) == 0, "no progress without energy");
            check(helper, be.getItems().getStackInSlot(0).getCount() == 3, "pears must stay");
            check(helper, !helper.getBlockState(POS).getValue(ImagSqueezerBlock.WORKING), "should not be working");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void energyCapabilityAndDirectCharge(GameTestHelper helper) {
        ImagSqueezerBlockEntity be = place(helper, 0);
        IEnergyStorage storage = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(POS), Direction.WEST);
        // receiveEnergy returns the amount accepted. The next check shows the capability and
        // getEnergy() share the same store.
        check(helper, storage != null && storage.receiveEnergy(40, false) == 40, "FE capability should accept energy");
        check(helper, be.getEnergy().getEnergyStored() == 40, "energy stored should be 40");
        // Both lookups use the block's absolute position. A non-null result means the squeezer can
        // be found for direct charging and as a wireless link target.
        check(helper, DirectChargeable.find(helper.getLevel(), helper.absolutePos(POS)) != null,
                "direct charge capability missing");
        check(helper, WirelessLinking.linkTarget(helper.getLevel(), helper.absolutePos(POS)) != null,
                "squeezer should be linkable to a wireless node");
        helper.succeed();
    }
}
