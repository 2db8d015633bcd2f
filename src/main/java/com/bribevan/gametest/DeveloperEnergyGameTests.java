/*
 * Checks through the game-test framework how developers draw, accept and store energy. Each test
 * either places a normal or advanced developer multiblock at the same relative spot facing south,
 * or puts a portable developer with a set charge in the player's main hand. It then opens a
 * DeveloperMenu and drives the session by calling serverTick directly instead of waiting on world
 * ticks. Results are read back from the block entity's buffer, the held item's energy and the
 * player's AbilityData. The two tests in the free batch switch the energy requirement off through
 * a config override, which restoreConfig resets once that batch ends.
 */
package com.bribevan.gametest;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DevelopSession;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.block.DeveloperBlock;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for developer energy: exact costs taken from the block buffer, rejection and failure
 * when energy runs short, the portable developer paying from its item, FE input on the block parts
 * from any side, saving the buffer, and the developer being free when energy is not required.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class DeveloperEnergyGameTests {

    /**
     * Every test uses this structure template and places whatever it needs in code.
     */
    private static final String EMPTY = "empty";

    /**
     * Fails the test with the message when ok is false; GameTestHelper.fail throws, so no later
     * check in the same test runs.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Places a developer with its origin at relative (4, 1, 3) facing SOUTH and returns the
     * absolute origin. Any type other than ADVANCED, PORTABLE included, gets the normal block. The
     * FE test computes part positions with SOUTH too, so the two facings must agree.
     */
    private static BlockPos place(GameTestHelper helper, DeveloperType type) {
        BlockPos block = helper.absolutePos(new BlockPos(4, 1, 3));
        var holder = type == DeveloperType.ADVANCED
                ? ModBlocks.DEVELOPER_ADVANCED
                : ModBlocks.DEVELOPER_NORMAL;
        ((DeveloperBlock) holder.get()).place(helper.getLevel(), block, Direction.SOUTH);
        return block;
    }

    /**
     * Throws instead of returning null, so a placement that left no developer entity at the origin
     * fails at the start of the test.
     */
    private static DeveloperBlockEntity entity(GameTestHelper helper, BlockPos origin) {
        if (helper.getLevel().getBlockEntity(origin) instanceof DeveloperBlockEntity be) {
            return be;
        }
        throw new IllegalStateException("developer block entity missing");
    }

    /**
     * DeveloperMenu.open can return null; check turns that into a test failure, so callers can use
     * the returned menu without a null test.
     */
    private static DeveloperMenu open(GameTestHelper helper, ServerPlayer player, DeveloperType type, BlockPos origin) {
        DeveloperMenu menu = DeveloperMenu.open(player, type, origin);
        check(helper, menu != null, "developer should open");
        return menu;
    }

    /**
     * Puts a fresh portable developer holding the given energy in the main hand, then opens the
     * PORTABLE menu with a null origin because there is no block. The portable tests read the
     * remaining energy back from the main-hand item.
     */
    private static DeveloperMenu openPortable(GameTestHelper helper, ServerPlayer player, int energy) {
        player.setItemInHand(InteractionHand.MAIN_HAND,
                DeveloperPortableItem.withEnergy(new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), energy));
        DeveloperMenu menu = DeveloperMenu.open(player, DeveloperType.PORTABLE, null);
        check(helper, menu != null, "portable should open");
        return menu;
    }

    /**
     * Runs the menu's server tick the given number of times in one go, so a whole session advances
     * within a single test tick and the timeouts only bound the test itself.
     */
    private static void tick(DeveloperMenu menu, ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            menu.serverTick(player);
        }
    }

    /**
     * Gives a test player the Electromaster category at level 1, the starting point every ARC_GEN
     * learning test needs. The level-up tests use a plain player instead, so that a category can
     * be gained.
     */
    private static ServerPlayer electromaster(GameTestHelper helper) {
        ServerPlayer player = RailgunGameTests.player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(1);
        return player;
    }

    // --------------------------------------------------------- spending

    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void normalDeveloperLevelUpSpendsExactCost(GameTestHelper helper) {
        ServerPlayer player = RailgunGameTests.player(helper);
        BlockPos block = place(helper, DeveloperType.NORMAL);
        DeveloperBlockEntity be = entity(helper, block);
        be.getEnergy().setEnergy(10000);

        DeveloperMenu menu = open(helper, player, DeveloperType.NORMAL, block);
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "should start");
        // DevelopRules.totalTicks gives the run length for this developer type, so ticking exactly
        // that many must complete the level-up.
        tick(menu, player, DevelopRules.totalTicks(5, DeveloperType.NORMAL));

        check(helper, menu.getResult() == DevelopResult.OK, "should finish, was " + menu.getResult());
        check(helper, AbilityData.get(player).hasCategory(), "category obtained");
        int left = be.getEnergy().getEnergyStored();
        // 10000 stored minus 6500 left means the normal level-up cost exactly 3500.
        check(helper, left == 6500, "expected 6500 IF left, has " + left);
        // The menu's energy value must follow the block buffer after spending, not only the buffer
        // itself.
        check(helper, menu.getEnergy() == left, "synced energy must match");
        helper.succeed();
    }

    /**
     * Starts the advanced developer at 200000 IF; after the learn run the buffer must read 198200,
     * so ARC_GEN costs exactly 1800 there.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void advancedDeveloperLearnSpendsExactCost(GameTestHelper helper) {
        ServerPlayer player = electromaster(helper);
        BlockPos block = place(helper, DeveloperType.ADVANCED);
        DeveloperBlockEntity be = entity(helper, block);
        be.getEnergy().setEnergy(200000);

        DeveloperMenu menu = open(helper, player, DeveloperType.ADVANCED, block);
        // The full value must survive the ContainerData sync to the menu.
        check(helper, menu.getEnergy() == 200000,
                "200 000 must survive the ContainerData sync, was " + menu.getEnergy());

        check(helper, menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get())) == DevelopResult.OK,
                "start");
        tick(menu, player, DevelopRules.totalTicks(3, DeveloperType.ADVANCED));

        check(helper, AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "learned");
        check(helper, be.getEnergy().getEnergyStored() == 198200,
                "expected exactly 1800 spent");
        helper.succeed();
    }

    // ------------------------------------------------------- shortage

    @GameTest(template = EMPTY)
    public static void notEnoughEnergyIsRejectedAndNothingSpent(GameTestHelper helper) {
        ServerPlayer player = electromaster(helper);
        BlockPos block = place(helper, DeveloperType.NORMAL);
        DeveloperBlockEntity be = entity(helper, block);
        // Stores 2099 IF, one below 1800 + 300, so the start falls short by a single unit.
        be.getEnergy().setEnergy(1800 + 300 - 1);

        DeveloperMenu menu = open(helper, player, DeveloperType.NORMAL, block);
        // The shortage is caught at start, before any tick: the result is NO_ENERGY and the
        // session state is already FAILED.
        DevelopResult result = menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get()));

        check(helper, result == DevelopResult.NO_ENERGY, "expected NO_ENERGY, was " + result);
        check(helper, menu.getState() == DevelopSession.State.FAILED, "state FAILED");
        check(helper, menu.getResult() == DevelopResult.NO_ENERGY, "reason must reach the client data");
        // 200 further ticks show that a rejected session stays failed and neither resumes, learns
        // nor draws energy later.
        tick(menu, player, 200);
        check(helper, !AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "not learned");
        check(helper, be.getEnergy().getEnergyStored() == 1800 + 300 - 1, "nothing spent");
        helper.succeed();
    }

    /**
     * A run that starts with enough energy and loses it partway must end in NO_ENERGY without
     * taking the player's induction factor.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void energyRunningOutMidwayFailsAndKeepsFactor(GameTestHelper helper) {
        ServerPlayer player = RailgunGameTests.player(helper);
        ResourceLocation category = Electromaster.ID;
        // Gives the player the induction factor for the same category that levelWithFactor names
        // below.
        player.getInventory().add(InductionFactorItem.of(category));

        BlockPos block = place(helper, DeveloperType.NORMAL);
        DeveloperBlockEntity be = entity(helper, block);
        be.getEnergy().setEnergy(3500);

        DeveloperMenu menu = open(helper, player, DeveloperType.NORMAL, block);
        check(helper, menu.start(player, DevelopAction.levelWithFactor(category)) == DevelopResult.OK, "start");

        // The first stimulation takes 700.
        tick(menu, player, 5);
        // 3500 minus the 700 first payment must leave 2800 after five ticks.
        check(helper, be.getEnergy().getEnergyStored() == 2800, "first stimulation paid");

        // Too little is left for the next stimulation.
        be.getEnergy().setEnergy(100);
        // A full run length is more than what remains of the session, so the next payment is
        // certainly attempted with only 100 stored.
        tick(menu, player, DevelopRules.totalTicks(5, DeveloperType.NORMAL));

        check(helper, menu.getResult() == DevelopResult.NO_ENERGY, "expected NO_ENERGY, was " + menu.getResult());
        check(helper, menu.getState() == DevelopSession.State.FAILED, "state FAILED");
        check(helper, !AbilityData.get(player).hasCategory(), "nothing learned");
        check(helper, InductionFactorItem.has(player, category), "induction factor must be kept");
        // A buffer still holding 100 shows that a failed payment takes nothing, not a partial
        // amount.
        check(helper, be.getEnergy().getEnergyStored() == 100, "nothing more spent");
        helper.succeed();
    }

    // ------------------------------------------------------- portable

    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void portableDeveloperUsesItemEnergy(GameTestHelper helper) {
        ServerPlayer player = electromaster(helper);
        DeveloperMenu menu = openPortable(helper, player, 10000);
        // The menu must report the item's 10000 at open, so the portable menu reads its energy
        // from the held stack.
        check(helper, menu.getEnergy() == 10000, "item energy synced");

        check(helper, menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get())) == DevelopResult.OK,
                "start");
        tick(menu, player, DevelopRules.totalTicks(3, DeveloperType.PORTABLE));

        check(helper, AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "learned");
        int left = DeveloperPortableItem.getEnergy(player.getMainHandItem());
        // 10000 - 7750 = 2250, so ARC_GEN on the portable costs 2250 IF, more than the 1800 on the
        // advanced developer.
        check(helper, left == 7750,
                "expected 7750 IF left in the item, has " + left);
        helper.succeed();
    }

    /**
     * 2249 is one below the 2250 the portable run spends, so the start must be refused and the
     * item left untouched.
     */
    @GameTest(template = EMPTY)
    public static void portableWithoutEnergyIsRejected(GameTestHelper helper) {
        ServerPlayer player = electromaster(helper);
        DeveloperMenu menu = openPortable(helper, player, 2249);

        DevelopResult result = menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get()));
        check(helper, result == DevelopResult.NO_ENERGY, "expected NO_ENERGY, was " + result);
        check(helper, DeveloperPortableItem.getEnergy(player.getMainHandItem()) == 2249,
                "nothing spent");
        helper.succeed();
    }

    /**
     * Checks the portable item as an FE battery on its own, with no player or menu.
     */
    @GameTest(template = EMPTY)
    public static void portableItemIsAChargeableBattery(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.DEVELOPER_PORTABLE.get());

        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        check(helper, storage != null, "portable must expose an FE capability");

        check(helper, storage.getMaxEnergyStored() == 10000, "capacity 10 000");
        // Offering 500 and getting 50 shows the item takes at most 50 per call, whatever amount is
        // offered.
        check(helper, storage.receiveEnergy(500, false) == 50, "bandwidth 50 per operation");
        // The 50 accepted through the capability is what DeveloperPortableItem.getEnergy reads, so
        // both views share one stored value.
        check(helper, DeveloperPortableItem.getEnergy(stack) == 50,
                "energy lives in the component");
        helper.succeed();
    }

    // ----------------------------------------------------------- the FE

    @GameTest(template = EMPTY)
    public static void fePluggedOnAnyPartAndSide(GameTestHelper helper) {
        BlockPos origin = place(helper, DeveloperType.NORMAL);
        DeveloperBlockEntity be = entity(helper, origin);
        ServerLevel level = helper.getLevel();

        // a cable can enter on any part and from any side — including ports above and below
        Direction[] sides = {null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST};

        // Parts 0, 4 and 7 are each offered 60 from all seven sides, the null side included, so 3
        // × 7 × 60 = 1260 must reach the controller buffer.
        int expected = 0;
        for (int part : new int[]{0, 4, 7}) {
            BlockPos pos = DeveloperBlock.partPos(origin, Direction.SOUTH, part);
            for (Direction side : sides) {
                IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
                check(helper, storage != null, "FE capability missing at part " + part + " side " + side);
                // Every port must accept energy and none may let it be pulled out.
                check(helper, !storage.canExtract() && storage.canReceive(), "receive only");
                int got = storage.receiveEnergy(60, false);
                check(helper, got == 60, "should accept 60, got " + got);
                expected += 60;
            }
        }
        check(helper, be.getEnergy().getEnergyStored() == expected, "all inputs land in the controller buffer");

        // Part 1 from above, a part the loop does not touch, is offered 5000; only 100 may be
        // taken, the normal developer's per-call limit.
        IEnergyStorage side = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                DeveloperBlock.partPos(origin, Direction.SOUTH, 1), Direction.UP);
        // Input is limited per call.
        check(helper, side.receiveEnergy(5000, false) == 100,
                "bandwidth 100 per call for the normal developer");
        helper.succeed();
    }

    // ------------------------------------------------------ persistence

    @GameTest(template = EMPTY)
    public static void bufferIsSavedToNbt(GameTestHelper helper) {
        BlockPos origin = place(helper, DeveloperType.ADVANCED);
        DeveloperBlockEntity be = entity(helper, origin);
        be.getEnergy().setEnergy(123_456);

        // Saves, zeroes the buffer, then loads the saved tag; only a value that was written and
        // read back can restore 123456.
        CompoundTag tag = be.saveWithoutMetadata(helper.getLevel().registryAccess());
        be.getEnergy().setEnergy(0);
        be.loadWithComponents(tag, helper.getLevel().registryAccess());

        check(helper, be.getEnergy().getEnergyStored() == 123_456,
                "energy must round-trip, has " + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    // ---------------------------------------------------------- the flag

    private static final String FREE_BATCH = "developerEnergyFree";

    /**
     * Runs once the developerEnergyFree batch ends and resets the override to null, so tests in
     * later batches are not left running for free.
     */
    @AfterBatch(batch = FREE_BATCH)
    public static void restoreConfig(ServerLevel level) {
        RailgunConfig.setEnergyRequiredOverrideForTests(null);
    }

    @GameTest(template = EMPTY, timeoutTicks = 300, batch = FREE_BATCH)
    public static void developerIsFreeWhenEnergyNotRequired(GameTestHelper helper) {
        // The override is set inside each free test, because restoreConfig only resets it after
        // the whole batch.
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        ServerPlayer player = electromaster(helper);
        BlockPos block = place(helper, DeveloperType.NORMAL);
        DeveloperBlockEntity be = entity(helper, block);

        DeveloperMenu menu = open(helper, player, DeveloperType.NORMAL, block);
        // The menu must already report the run as free at open, so the client can show it.
        check(helper, !menu.isEnergyRequired(), "client must know it is free");

        check(helper, menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get())) == DevelopResult.OK,
                "start");
        tick(menu, player, DevelopRules.totalTicks(3, DeveloperType.NORMAL));

        check(helper, AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "learned for free");
        // The buffer was never charged, so a finished learn with it still at 0 shows nothing was
        // needed or drawn.
        check(helper, be.getEnergy().getEnergyStored() == 0, "nothing spent");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 300, batch = FREE_BATCH)
    public static void portableIsFreeWhenEnergyNotRequired(GameTestHelper helper) {
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        ServerPlayer player = electromaster(helper);
        // The portable starts with 0 energy, so the learn can only complete if no payment is
        // taken.
        DeveloperMenu menu = openPortable(helper, player, 0);

        check(helper, menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get())) == DevelopResult.OK,
                "start");
        tick(menu, player, DevelopRules.totalTicks(3, DeveloperType.PORTABLE));

        check(helper, AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "learned for free");
        helper.succeed();
    }
}
