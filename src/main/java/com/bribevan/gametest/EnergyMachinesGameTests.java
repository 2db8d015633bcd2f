/*
 * GameTests that place an Imag Fusor or Metal Former at a fixed spot in an empty template, seed
 * its energy buffer and slots, then check crafting output, exact energy spent, progress reset when
 * energy runs out, battery-slot charging, the FE capability on every side, and how energy is
 * saved, loaded and packed for the GUI. The fixture helpers place the block and set its energy,
 * and each test then schedules checks with runAtTickTime or polls with succeedWhen. Tests in the
 * energyFree batch turn the energy requirement off through a config override, and an after-batch
 * hook sets that override back to null.
 */
package com.bribevan.gametest;

import com.bribevan.block.ImagFusorBlock;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.metalformer.MetalFormerBlock;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRecipes;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the Imag Fusor and Metal Former energy layer.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class EnergyMachinesGameTests {
    /**
     * Template name used by every test; with PrefixGameTestTemplate(false) it is looked up without
     * the class name as prefix.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch shared by the two tests that switch the energy requirement off, so the AfterBatch hook
     * runs once they have all finished.
     */
    private static final String FREE_BATCH = "energyFree";
    /**
     * Position relative to the test structure; cablesFeedBothMachinesFromAnySide also uses the
     * block below it.
     */
    private static final BlockPos POS = new BlockPos(1, 2, 1);

    /**
     * Fails the test with the message when ok is false, and does nothing otherwise; used for
     * one-shot checks rather than conditions polled by succeedWhen.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    /**
     * Runs after the energyFree batch; setting the override back to null stops later batches from
     * inheriting the energy-free mode.
     */
    @AfterBatch(batch = FREE_BATCH)
    public static void restoreConfig(ServerLevel level) {
        RailgunConfig.setEnergyRequiredOverrideForTests(null);
    }

    // ===========================================================================
    // Fixtures
    // ===========================================================================

    private static ImagFusorBlockEntity fusor(GameTestHelper helper, int energy) {
        // Placing the default block state creates the block entity, which is then looked up at the
        // same relative position.
        helper.setBlock(POS, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        if (!(helper.getBlockEntity(POS) instanceof ImagFusorBlockEntity be)) {
            throw new IllegalStateException("imag fusor block entity missing");
        }
        // Sets the buffer directly, so each test starts from a known amount instead of whatever a
        // new block holds.
        be.getEnergy().setEnergy(energy);
        return be;
    }

    /**
     * Slot 0 gets one low crystal and slot 2 three phase-liquid matter units; the tests read the
     * result from slot 1 and use slot 3 as the battery slot.
     */
    private static void loadFusor(ImagFusorBlockEntity be) {
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));
        be.getItems().setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 3));
    }

    private static MetalFormerBlockEntity former(GameTestHelper helper, int energy) {
        helper.setBlock(POS, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
        if (!(helper.getBlockEntity(POS) instanceof MetalFormerBlockEntity be)) {
            throw new IllegalStateException("metal former block entity missing");
        }
        // PLATE mode is needed because the constraint ingot recipe is looked up under
        // MetalFormerMode.PLATE in formerSpendsRecipeEnergy.
        be.setMode(MetalFormerMode.PLATE);
        be.getEnergy().setEnergy(energy);
        return be;
    }

    private static void loadFormer(MetalFormerBlockEntity be) {
        // Input goes to slot 0; output is read from slot 1 and slot 2 is the battery slot.
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CONSTRAINT_INGOT.get()));
    }

    // ===========================================================================
    // Imag Fusor
    // ===========================================================================

    /** Making a normal crystal spends exactly 1440 IF. */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void fusorSpendsRecipeEnergy(GameTestHelper helper) {
        // 2000 IF covers one 1440 IF recipe, so exactly 560 must be left once the crystal appears.
        ImagFusorBlockEntity be = fusor(helper, 2_000);
        loadFusor(be);
        // succeedWhen re-runs the block each tick until both assertions hold, so failures before
        // the crystal appears only count at the 300 tick timeout.
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getItems().getStackInSlot(1).is(ModItems.CRYSTAL_NORMAL.get()), "no crystal yet");
            helper.assertTrue(be.getEnergy().getEnergyStored() == 2_000 - 1_440,
                    "expected " + (2_000 - 1_440) + " IF left, has " + be.getEnergy().getEnergyStored());
        });
    }

    /** Without energy the fusor neither progresses nor consumes its input. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void fusorWithoutEnergyDoesNothing(GameTestHelper helper) {
        ImagFusorBlockEntity be = fusor(helper, 0);
        loadFusor(be);
        // At tick 150 nothing may have happened, including the input in slot 0 still holding its
        // single crystal.
        helper.runAtTickTime(150, () -> {
            check(helper, be.getItems().getStackInSlot(1).isEmpty(), "crafted without energy");
            // Data slot 0 holds the recipe progress.
            check(helper, be.getData().get(0) == 0, "progress without energy");
            check(helper, !helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "working without energy");
            check(helper, be.getItems().getStackInSlot(0).getCount() == 1, "input consumed");
            helper.succeed();
        });
    }

    /** Energy running out mid-recipe resets the progress; it is not paused. */
    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void fusorLosesProgressWhenEnergyRunsOut(GameTestHelper helper) {
        // 360 IF is a quarter of the 1440 a crystal costs, enough to start the recipe but not to
        // finish it.
        ImagFusorBlockEntity be = fusor(helper, 360);
        loadFusor(be);
        // By tick 20 the recipe must be under way with more than 10 progress and the WORKING light
        // on.
        helper.runAtTickTime(20, () -> {
            check(helper, be.getData().get(0) > 10, "should be progressing");
            check(helper, helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "should be working");
        });
        // By tick 60 the 360 IF must be gone, progress back at 0 and no crystal made.
        helper.runAtTickTime(60, () -> {
            check(helper, be.getData().get(0) == 0, "progress must reset to 0");
            check(helper, !helper.getBlockState(POS).getValue(ImagFusorBlock.WORKING), "light should be off");
            check(helper, be.getItems().getStackInSlot(1).isEmpty(), "crafted too early");
            // Recharging inside the tick-60 callback makes the restart measurable from that tick.
            be.getEnergy().setEnergy(2_000);
        });
        // After recharging, the recipe does start over (it is not finished immediately).
        helper.runAtTickTime(100, () ->
            check(helper, be.getData().get(0) <= 45, "after recharging the recipe restarts from 0"));
        // A crystal before tick 181 would mean the progress from before tick 60 was kept instead
        // of restarting after the recharge.
        helper.succeedWhen(() -> {
            helper.assertTrue(helper.getTick() >= 181, "finished without restarting");
            helper.assertTrue(be.getItems().getStackInSlot(1).is(ModItems.CRYSTAL_NORMAL.get()), "no crystal yet");
        });
    }

    /** With energy not required, the fusor works without spending any. */
    @GameTest(template = EMPTY, timeoutTicks = 300, batch = FREE_BATCH)
    public static void fusorIsFreeWhenEnergyNotRequired(GameTestHelper helper) {
        // Set before the block is placed, and left in place until restoreConfig runs after the
        // batch.
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        ImagFusorBlockEntity be = fusor(helper, 0);
        loadFusor(be);
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getItems().getStackInSlot(1).is(ModItems.CRYSTAL_NORMAL.get()), "no crystal yet");
            helper.assertTrue(be.getEnergy().getEnergyStored() == 0, "should not have spent anything");
        });
    }

    // ===========================================================================
    // Metal Former
    // ===========================================================================

    /** Constraint plate costs 800 IF, spread exactly over the recipe. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void formerSpendsRecipeEnergy(GameTestHelper helper) {
        MetalFormerBlockEntity be = former(helper, 3_000);
        loadFormer(be);
        // orElseThrow turns a missing plate recipe for the constraint ingot into a test error.
        var op = MetalFormerRecipes.find(helper.getLevel(), MetalFormerMode.PLATE,
            new ItemStack(ModItems.CONSTRAINT_INGOT.get())).orElseThrow();
        check(helper, op.energy() == 800, "constraint plate recipe should cost 800, got " + op.energy());

        helper.runAtTickTime(30, () -> {
            // The accepted range leaves some slack around the expected spend after 30 ticks.
            int spent = 3_000 - be.getEnergy().getEnergyStored();
            // At the 13.3 IF per tick named in the message, 30 ticks spend about 400 IF; the range
            // accepts 377 to 434.
            check(helper, spent >= 377 && spent <= 434, "about 13.3 IF per tick, spent " + spent + " in 30 ticks");
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getItems().getStackInSlot(1).is(ModItems.CONSTRAINT_PLATE.get()), "no plate yet");
            // Exactly 2200 left means the per-tick costs add up to the whole 800 with nothing lost
            // to rounding.
            helper.assertTrue(be.getEnergy().getEnergyStored() == 3_000 - 800,
                "expected exactly 800 spent, left " + be.getEnergy().getEnergyStored());
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void formerWithoutEnergyDoesNothing(GameTestHelper helper) {
        // With an empty buffer the former must show no output, no progress and no WORKING light at
        // tick 100.
        MetalFormerBlockEntity be = former(helper, 0);
        loadFormer(be);
        helper.runAtTickTime(100, () -> {
            check(helper, be.getItems().getStackInSlot(1).isEmpty(), "crafted without energy");
            check(helper, be.getProgress() == 0, "progress without energy");
            check(helper, !helper.getBlockState(POS).getValue(MetalFormerBlock.WORKING), "working without energy");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void formerLosesProgressWhenEnergyRunsOut(GameTestHelper helper) {
        // 400 IF is half the 800 the plate costs, so the former starts but cannot finish.
        MetalFormerBlockEntity be = former(helper, 400);
        loadFormer(be);
        helper.runAtTickTime(20, () -> {
            check(helper, be.getProgress() > 10, "should be progressing");
            check(helper, helper.getBlockState(POS).getValue(MetalFormerBlock.WORKING), "should be working");
        });
        helper.runAtTickTime(60, () -> {
            check(helper, be.getProgress() == 0, "progress must reset to 0");
            check(helper, !helper.getBlockState(POS).getValue(MetalFormerBlock.WORKING), "light should be off");
            check(helper, be.getItems().getStackInSlot(1).isEmpty(), "crafted with 400 IF");
            // Succeeds at tick 60 without recharging, so only the reset and the missing plate are
            // checked here.
            helper.succeed();
        });
    }

    /**
     * Runs in the energyFree batch so the override it sets is cleared by restoreConfig.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200, batch = FREE_BATCH)
    public static void formerIsFreeWhenEnergyNotRequired(GameTestHelper helper) {
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        MetalFormerBlockEntity be = former(helper, 0);
        loadFormer(be);
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getItems().getStackInSlot(1).is(ModItems.CONSTRAINT_PLATE.get()), "no plate yet");
            helper.assertTrue(be.getEnergy().getEnergyStored() == 0, "should not have spent anything");
        });
    }

    /** Sum over a full recipe is exactly the recipe energy, for each sampled E and T. */
    @GameTest(template = EMPTY)
    public static void fractionalEnergyAddsUpExactly(GameTestHelper helper) {
        // Each pair is {E, T}; every tick must cost E/T rounded down or one more, and the T costs
        // must sum to E. For {61, 60} that means 59 ticks of 1 and one tick of 2; for {1, 60} a
        // single tick of 1 and the rest 0; for {0, 60} all zeros.
        for (int[] c : new int[][] {{800, 60}, {1_440, 120}, {1, 60}, {61, 60}, {0, 60}}) {
            int sum = 0;
            for (int t = 0; t < c[1]; t++) {
                int e = MetalFormerBlockEntity.energyForTick(c[0], c[1], t);
                check(helper, e >= c[0] / c[1] && e <= c[0] / c[1] + 1, "tick cost out of range: " + e);
                sum += e;
            }
            check(helper, sum == c[0], "E=" + c[0] + " T=" + c[1] + " summed " + sum);
        }
        helper.succeed();
    }

    // ===========================================================================
    // Battery slot
    // ===========================================================================

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void batterySlotChargesFusorBuffer(GameTestHelper helper) {
        ImagFusorBlockEntity be = fusor(helper, 0);
        // Slot 3 is the fusor's battery slot; the unit holds 1500 IF while the buffer starts
        // empty.
        be.getItems().setStackInSlot(3, EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT.get()), 1_500));
        // Some energy must have moved by tick 2, so charging begins without long delay.
        helper.runAtTickTime(2, () ->
            check(helper, be.getEnergy().getEnergyStored() > 0, "should start charging"));
        helper.succeedWhen(() -> {
            // The buffer must end at exactly 1500 and the unit at 0, so the whole charge moves
            // with none lost or duplicated.
            helper.assertTrue(be.getEnergy().getEnergyStored() == 1_500, "buffer has " + be.getEnergy().getEnergyStored());
            var item = be.getItems().getStackInSlot(3).getCapability(Capabilities.EnergyStorage.ITEM);
            // The capability lookup can return null, which is checked before reading it.
            helper.assertTrue(item != null && item.getEnergyStored() == 0, "the unit should be empty");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void batterySlotChargesFormerBuffer(GameTestHelper helper) {
        MetalFormerBlockEntity be = former(helper, 0);
        // Slot 2 is the former's battery slot, loaded with a 2000 IF unit.
        be.getItems().setStackInSlot(2, EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT.get()), 2_000));
        helper.succeedWhen(() -> {
            helper.assertTrue(be.getEnergy().getEnergyStored() == 2_000, "buffer has " + be.getEnergy().getEnergyStored());
            var item = be.getItems().getStackInSlot(2).getCapability(Capabilities.EnergyStorage.ITEM);
            helper.assertTrue(item != null && item.getEnergyStored() == 0, "the unit should be empty");
        });
    }

    // ===========================================================================
    // FE bridge
    // ===========================================================================

    /**
     * Both machines should receive FE from every side, including a null side,
     * and never give any out.
     */
    @GameTest(template = EMPTY)
    public static void cablesFeedBothMachinesFromAnySide(GameTestHelper helper) {
        // The second machine sits directly below the fusor so both can be queried in one pass.
        BlockPos second = POS.below();
        helper.setBlock(second, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
        ImagFusorBlockEntity fusor = fusor(helper, 0);
        // Placing the block created its block entity, so the cast reads the former that was just
        // placed.
        var former = (MetalFormerBlockEntity) helper.getBlockEntity(second);
        // Zeroed so the final total is exactly what this test fed in.
        former.getEnergy().setEnergy(0);

        // Seven entries: all six directions plus a null side.
        Direction[] sides = {Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST, null};
        for (Direction side : sides) {
            for (BlockPos pos : new BlockPos[] {POS, second}) {
                // The level's capability lookup takes world coordinates, hence absolutePos.
                IEnergyStorage cap = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                    helper.absolutePos(pos), side);
                check(helper, cap != null, "no FE capability at " + pos + " side " + side);
                check(helper, cap.canReceive() && !cap.canExtract(), "should only receive, side " + side);
                // A real insert of 30 IF, stored once per side and machine.
                check(helper, cap.receiveEnergy(30, false) == 30, "should accept 30 IF, side " + side);
                // A single call accepts at most 50 IF.
                check(helper, cap.receiveEnergy(1_000, true) == 50, "per-call limit is 50 IF, side " + side);
            }
        }
        // Simulated calls store nothing, so each buffer holds 30 × 7 = 210.
        check(helper, fusor.getEnergy().getEnergyStored() == 30 * sides.length, "fusor energy " + fusor.getEnergy().getEnergyStored());
        check(helper, former.getEnergy().getEnergyStored() == 30 * sides.length, "former energy " + former.getEnergy().getEnergyStored());
        helper.succeed();
    }

    // ===========================================================================
    // Persistence and GUI sync
    // ===========================================================================

    @GameTest(template = EMPTY)
    public static void energyIsSavedAndSynced(GameTestHelper helper) {
        ImagFusorBlockEntity be = fusor(helper, 1_234);
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Energy goes through NBT: saved here, then loaded into a fresh block entity that is not
        // placed in the level.
        CompoundTag tag = be.saveWithoutMetadata(registries);
        ImagFusorBlockEntity copy = new ImagFusorBlockEntity(be.getBlockPos(), be.getBlockState());
        copy.loadWithComponents(tag, registries);
        check(helper, copy.getEnergy().getEnergyStored() == 1_234, "fusor energy not saved");

        // The former gets its own save and load round trip.
        MetalFormerBlockEntity mf = former(helper, 2_999); // deliberately not a 16-bit boundary
        CompoundTag mfTag = mf.saveWithoutMetadata(registries);
        MetalFormerBlockEntity mfCopy = new MetalFormerBlockEntity(mf.getBlockPos(), mf.getBlockState());
        mfCopy.loadWithComponents(mfTag, registries);
        check(helper, mfCopy.getEnergy().getEnergyStored() == 2_999, "former energy not saved");

        // Two ContainerData slots carry the energy as two 16-bit halves (see ContainerDataInts).
        for (int value : new int[] {0, 1, 32_767, 32_768, 65_535, 65_536, 200_000, 500_000, Integer.MAX_VALUE}) {
            // A two-slot container like the one the client receives.
            SimpleContainerData client = new SimpleContainerData(2);
            // The short casts reproduce the 16-bit halves, so values such as 32_768, whose low
            // half turns negative as a short, must still decode correctly.
            client.set(0, (short) ContainerDataInts.low(value));
            client.set(1, (short) ContainerDataInts.high(value));
            check(helper, ContainerDataInts.get(client, 0) == value, "round trip failed for " + value);
        }
        // All-zero slots must decode to 0.
        check(helper, ContainerDataInts.get(new SimpleContainerData(2), 0) == 0,
            "empty data is 0");
        // The fusor's energy starts at data index 4 and the former's at index 3, read the same way
        // as index 0 above.
        check(helper, ContainerDataInts.get(be.getData(), 4) == 1_234, "fusor data energy");
        check(helper, ContainerDataInts.get(mf.getData(), 3) == 2_999, "former data energy");
        helper.succeed();
    }
}
