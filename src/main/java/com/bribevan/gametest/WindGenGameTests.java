/*
 * Game tests for the wind generator. Each test builds a base, a column of pillars and a head in
 * code, ticks the base controller by hand, checks status, output rate and stored energy against
 * WindGenRules, then tears the rig down. Every rig sits at the same spot, COLUMN in the test
 * structure, and a shared static receiver, ModCapabilities.TEST_RECEIVER, is reset in build.
 * Because of that shared state, each test builds its rig with build, runs its checks inside try,
 * calls dismantle in finally, and only then calls succeed. Later tests cover energy pushing, the
 * capabilities, both slots, breaking parts and recipe loading.
 */
package com.bribevan.gametest;

import com.bribevan.block.WindGenBaseBlock;
import com.bribevan.block.WindGenBaseBlockEntity;
import com.bribevan.block.WindGenMainBlockEntity;
import com.bribevan.block.WindGenRules;
import com.bribevan.config.RailgunConfig;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModCapabilities;
import com.bribevan.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Wind generator Game Tests.
 *
 * <p>Every rig is built in code and torn down after the test. The area is
 * wiped before and after, so the previous test never decides the starting
 * state of the case that follows it.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class WindGenGameTests {

    /**
     * Template name used by every test; with PrefixGameTestTemplate(false) it is not prefixed by
     * the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Every test runs in this one batch, so each rig is built at the same relative spot and must
     * be cleared after use.
     */
    private static final String BATCH = "wind_gen";
    /**
     * Relative position inside the template, turned into a world position by absolutePos; only its
     * X and Z are used, and the Y comes from the baseY passed to build.
     */
    private static final BlockPos COLUMN = new BlockPos(1, 1, 1);

    /**
     * Handles for one built generator: base is the lower base block and main is the head's center
     * block, each with its block entity taken right after placement.
     */
    private record Rig(
            ServerLevel level, BlockPos base, BlockPos main,
            WindGenBaseBlockEntity baseBe, WindGenMainBlockEntity mainBe) {

        /**
         * The head is placed facing SOUTH in build, so its front part is the block south of the
         * center.
         */
        BlockPos front() {
            return main.relative(Direction.SOUTH);
        }

        /** Ticks the controller by hand so the test controls exactly how many ticks run. */
        void tick(int times) {
            // Each pass feeds the base block entity's current cached state to serverTick, so one
            // call equals exactly one controller tick.
            for (int i = 0; i < times; i++) {
                WindGenBaseBlockEntity.serverTick(level, base, baseBe.getBlockState(), baseBe);
            }
        }
    }

    /**
     * GameTestHelper.fail throws, so the first failed check ends the test, and the caller's
     * finally block still dismantles the rig.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    // ---- rig ----

    private static Rig build(GameTestHelper helper, int baseY, int pillars, boolean fan) {
        // The head ends up at baseY + 2 + pillars. Pillars fill baseY+2 through baseY+1+pillars,
        // leaving base and base.above() for the base. Example: baseY 150 with 8 pillars puts the
        // head at Y=160.
        ServerLevel level = helper.getLevel();
        BlockPos column = helper.absolutePos(COLUMN);
        BlockPos base = new BlockPos(column.getX(), baseY, column.getZ());

        // Runs before anything is placed so leftovers at this spot cannot join or block the new
        // structure.
        clearArea(level, base, pillars);

        ModBlocks.WINDGEN_BASE.get().place(level, base);
        for (int i = 0; i < pillars; i++) {
            level.setBlock(base.above(2 + i),
                    ModBlocks.WINDGEN_PILLAR.get().defaultBlockState(), 3);
        }
        BlockPos main = base.above(2 + pillars);
        ModBlocks.WINDGEN_MAIN.get().place(level, main, Direction.SOUTH);

        // The casts assume place created these block entities at exactly these positions.
        WindGenBaseBlockEntity baseBe = (WindGenBaseBlockEntity) level.getBlockEntity(base);
        WindGenMainBlockEntity mainBe = (WindGenMainBlockEntity) level.getBlockEntity(main);
        // The fan goes straight into the head's slot 0, skipping the slot's insert rules.
        if (fan) {
            mainBe.getItems().setStackInSlot(0, new ItemStack(ModItems.WINDGEN_FAN.get()));
        }
        // Start from an empty buffer so the tests do not leak into each other.
        baseBe.getEnergy().setEnergy(0);
        // TEST_RECEIVER is static and shared by all tests, so it is zeroed together with the base
        // buffer.
        ModCapabilities.TEST_RECEIVER.setEnergy(0);
        return new Rig(level, base, main, baseBe, mainBe);
    }

    /** Clears the column and the swept volume above the head. */
    private static void clearArea(ServerLevel level, BlockPos base, int pillars) {
        // top is the head's Y plus 8. The box spans 8 blocks east and west and 2 north and south
        // of the base, from the base's own Y up to top. Example: base 100 with 8 pillars clears Y
        // 100 through 118.
        int top = base.getY() + 2 + pillars + 7 + 1;
        for (BlockPos pos : BlockPos.betweenClosed(
                base.getX() - 8, base.getY(), base.getZ() - 2,
                base.getX() + 8, top, base.getZ() + 2)) {
            // Only non-air blocks are replaced. Flag 2 updates clients without neighbor
            // notifications, so removing one part does not set off updates in the parts next to
            // it.
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /** Empties the head's and base's slots, then clears the area and any dropped items. */
    private static void dismantle(Rig rig, int pillars) {
        // Each block entity is looked up again because a test may already have removed the block;
        // instanceof skips positions that no longer hold one.
        if (rig.level.getBlockEntity(rig.main) instanceof WindGenMainBlockEntity main) {
            main.getItems().setStackInSlot(0, ItemStack.EMPTY);
        }
        if (rig.level.getBlockEntity(rig.base) instanceof WindGenBaseBlockEntity base) {
            base.getItems().setStackInSlot(0, ItemStack.EMPTY);
        }
        // Slots are emptied before the blocks are removed, and any item entities that still appear
        // are discarded afterwards.
        clearArea(rig.level, rig.base, pillars);
        discardItems(rig.level, rig.base, pillars);
    }

    /** Removes the dropped items left behind. */
    private static void discardItems(ServerLevel level, BlockPos base, int pillars) {
        // The base block is widened by 9 on X and 3 on Z, then stretched upward by pillars + 12.
        // Example: 8 pillars gives a box reaching 11 blocks above the head, which covers the
        // clearArea volume.
        AABB box = new AABB(base)
                .inflate(9.0, 0, 3)
                .expandTowards(0, pillars + 12, 0);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            item.discard();
        }
    }

    /**
     * The epsilon stops floating-point products such as 299.9999999 from flooring one unit low.
     * Example: with multiplier 1, Y 160 and 20 ticks give 20 × 15 = 300.
     */
    private static int expectedEnergy(int mainY, int ticks) {
        return (int) Math.floor(
                ticks * WindGenRules.outputPerTick(mainY, RailgunConfig.generatorMultiplier()) + 1.0e-6);
    }

    // ---- output ----

    /** 15 IF/t with the head at Y=160, visible on the base's status. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void producesFifteenAtFullHeight(GameTestHelper helper) {
        // base 150 + 2 + 8 pillars puts the head at Y=160.
        Rig rig = build(helper, 150, 8, true);
        try {
            rig.tick(20);

            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.WORKING,
                    "status should be WORKING, was " + rig.baseBe.getStatus());
            check(helper, rig.mainBe.getStatus() == WindGenRules.Status.WORKING,
                    "head status should be WORKING, was " + rig.mainBe.getStatus());
            // The rate is compared with a tolerance of 1e-9 because it is a double scaled by the
            // configured multiplier.
            double rate = rig.baseBe.getOutputPerTick();
            check(helper, Math.abs(rate - 15.0 * RailgunConfig.generatorMultiplier()) < 1.0e-9,
                    "15 IF/t at Y=160, got " + rate);
            int stored = rig.baseBe.getEnergy().getEnergyStored();
            check(helper, stored == expectedEnergy(160, 20), "20 ticks x 15 IF, got " + stored);
            // COMPLETE is a block state property, so it is read from the base's current state
            // rather than from its status.
            check(helper, rig.baseBe.getBlockState().getValue(WindGenBaseBlock.COMPLETE),
                    "base shows complete texture");
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    /** Output follows the height formula with the head at Y=110. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void producesByHeightFormula(GameTestHelper helper) {
        // Head at 100 + 2 + 8 = 110.
        Rig rig = build(helper, 100, 8, true);
        try {
            rig.tick(30);

            double rate = rig.baseBe.getOutputPerTick();
            // A fixed literal is used instead of WindGenRules.outputPerTick, so a change to the
            // formula fails this test even if the rules class changes with it.
            double expected = 10.833333333333334 * RailgunConfig.generatorMultiplier();
            check(helper, Math.abs(rate - expected) < 1.0e-9,
                    "expected " + expected + " IF/t, got " + rate);

            int stored = rig.baseBe.getEnergy().getEnergyStored();
            int wanted = expectedEnergy(110, 30);
            // One unit of slack is allowed here, unlike at Y=160. Example: with multiplier 1, 30
            // ticks at 10.8333… give 325.
            check(helper, Math.abs(stored - wanted) <= 1,
                    "30 ticks should give ~" + wanted + ", got " + stored);
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    /** A higher head produces more; 40 pillars is still a valid structure. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void higherHeadProducesMore(GameTestHelper helper) {
        // Both rigs use the same column, so the low rig is dismantled before the high one is
        // built; only its rate and stored energy are kept.
        Rig low = build(helper, 100, 8, true);
        double lowRate;
        int lowStored;
        try {
            low.tick(20);
            lowRate = low.baseBe.getOutputPerTick();
            lowStored = low.baseBe.getEnergy().getEnergyStored();
        } finally {
            dismantle(low, 8);
        }

        // 40 pillars puts the head at 100 + 2 + 40 = 142, which the exact-rate check below relies
        // on.
        Rig high = build(helper, 100, 40, true);
        try {
            high.tick(20);
            double highRate = high.baseBe.getOutputPerTick();
            int highStored = high.baseBe.getEnergy().getEnergyStored();

            check(helper, high.baseBe.getStatus() == WindGenRules.Status.WORKING,
                    "40 pillars is still valid");
            check(helper, highRate > lowRate && highStored > lowStored,
                    "higher should produce more: " + lowRate + " vs " + highRate);
            check(helper, Math.abs(highRate - WindGenRules.outputPerTick(142,
                    RailgunConfig.generatorMultiplier())) < 1.0e-9,
                    "rate at Y=142, got " + highRate);
        } finally {
            dismantle(high, 40);
        }
        helper.succeed();
    }

    /** No fan, no output. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void noFanProducesNothing(GameTestHelper helper) {
        // No fan is inserted, so the structure is whole but NO_FAN is expected, with COMPLETE
        // still true on the base.
        Rig rig = build(helper, 100, 8, false);
        try {
            rig.tick(20);

            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.NO_FAN,
                    "status should be NO_FAN, was " + rig.baseBe.getStatus());
            check(helper, rig.baseBe.getEnergy().getEnergyStored() == 0, "no fan: 0 IF");
            check(helper, rig.baseBe.getBlockState().getValue(WindGenBaseBlock.COMPLETE),
                    "structure itself is complete");
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- invalid structure ----

    /** A broken pillar invalidates the whole structure; the texture goes dark. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void brokenPillarInvalidates(GameTestHelper helper) {
        // Ten pillars occupy base.above(2) through base.above(11); the tick below confirms the rig
        // works before anything is broken.
        Rig rig = build(helper, 100, 10, true);
        try {
            rig.tick(1);
            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.WORKING,
                    "works before breaking a pillar");

            // base.above(5) is the fourth pillar, replaced with stone.
            rig.level.setBlock(rig.base.above(5), Blocks.STONE.defaultBlockState(), 3);
            // refresh is called directly, then the buffer is zeroed so energy from the first tick
            // does not count toward the zero check.
            rig.baseBe.refresh();
            rig.baseBe.getEnergy().setEnergy(0);
            rig.tick(5);

            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.INCOMPLETE,
                    "status should be INCOMPLETE, was " + rig.baseBe.getStatus());
            check(helper, rig.baseBe.getEnergy().getEnergyStored() == 0, "broken pillar: 0 IF");
            check(helper, !rig.baseBe.getBlockState().getValue(WindGenBaseBlock.COMPLETE),
                    "base texture goes dark");
            // The head's status is read only after its own refresh, because ticking the base alone
            // is not relied on to update it.
            rig.mainBe.refresh();
            check(helper, rig.mainBe.getStatus() == WindGenRules.Status.INCOMPLETE,
                    "head also sees the broken column, was " + rig.mainBe.getStatus());
        } finally {
            dismantle(rig, 10);
        }
        helper.succeed();
    }

    /** 7 pillars is too short and 41 pillars is too tall. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void pillarLimits(GameTestHelper helper) {
        // Together with the 8- and 40-pillar tests, these two rigs mark the valid pillar range as
        // 8 through 40.
        Rig shortRig = build(helper, 100, 7, true);
        try {
            shortRig.tick(5);
            check(helper, shortRig.baseBe.getStatus() == WindGenRules.Status.TOO_SHORT,
                    "7 pillars: TOO_SHORT, was " + shortRig.baseBe.getStatus());
            check(helper, shortRig.baseBe.getEnergy().getEnergyStored() == 0, "too short: 0 IF");
        } finally {
            dismantle(shortRig, 7);
        }

        Rig tallRig = build(helper, 100, 41, true);
        try {
            tallRig.tick(5);
            check(helper, tallRig.baseBe.getStatus() == WindGenRules.Status.TOO_TALL,
                    "41 pillars: TOO_TALL, was " + tallRig.baseBe.getStatus());
            check(helper, tallRig.baseBe.getEnergy().getEnergyStored() == 0, "too tall: 0 IF");
        } finally {
            dismantle(tallRig, 41);
        }
        helper.succeed();
    }

    /** A block left in the rotor plane stops the fan. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void blockedRotorStops(GameTestHelper helper) {
        // The head faces south, so front() is the rotor plane's row and anything one block further
        // south is outside it.
        Rig rig = build(helper, 100, 8, true);
        try {
            // A block in front of the rotor plane changes nothing.
            rig.level.setBlock(rig.front().south().east(3), Blocks.STONE.defaultBlockState(), 3);
            rig.tick(1);
            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.WORKING,
                    "a block outside the rotor plane is fine, was " + rig.baseBe.getStatus());

            // A block inside the plane.
            rig.level.setBlock(rig.front().west(7).below(7), Blocks.STONE.defaultBlockState(), 3);
            // Refresh and buffer reset work the same way as in the broken-pillar test, so only
            // ticks taken while blocked are counted.
            rig.baseBe.refresh();
            rig.baseBe.getEnergy().setEnergy(0);
            rig.tick(5);

            check(helper, rig.baseBe.getStatus() == WindGenRules.Status.BLOCKED,
                    "status should be BLOCKED, was " + rig.baseBe.getStatus());
            check(helper, rig.baseBe.getEnergy().getEnergyStored() == 0, "blocked: 0 IF");
            check(helper, !rig.mainBe.isAreaClear(), "head knows the rotor area is not clear");
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- energy output ----

    /** Pushes into an adjacent block, capped at 300 IF/t. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void pushesToAdjacentReceiver(GameTestHelper helper) {
        // No fan, so the buffer changes only through pushing: 1000 minus one tick's 300 leaves
        // 700.
        Rig rig = build(helper, 100, 8, false);
        BlockPos gold = rig.base.east();
        try {
            // The amount received is read from TEST_RECEIVER, which build zeroed, rather than from
            // the gold block.
            rig.level.setBlock(gold, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            rig.baseBe.getEnergy().setEnergy(1000);

            rig.tick(1);
            int received = ModCapabilities.TEST_RECEIVER.getEnergyStored();
            check(helper, received == 300,
                    "one tick pushes the 300 bandwidth, got " + received);
            check(helper, rig.baseBe.getEnergy().getEnergyStored() == 700,
                    "buffer drops to 700, got " + rig.baseBe.getEnergy().getEnergyStored());
        } finally {
            // The gold block is outside the clearArea box (one east of the base, at base Y), so it
            // is removed here explicitly.
            rig.level.setBlock(gold, Blocks.AIR.defaultBlockState(), 3);
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    /** Both halves expose the same storage: extract only, 300/t maximum. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void bothHalvesExposeExtractOnlyEnergy(GameTestHelper helper) {
        Rig rig = build(helper, 100, 8, false);
        try {
            // base.above() is the base's upper half; both halves must return the very same storage
            // object, which the == identity check confirms.
            for (BlockPos pos : List.of(rig.base, rig.base.above())) {
                IEnergyStorage cap = rig.level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH);
                check(helper, cap == rig.baseBe.getEnergy(),
                        "half at " + pos + " gives the controller's storage");
                check(helper, !cap.canReceive() && cap.canExtract(), "extract only");
                check(helper, cap.getMaxEnergyStored() == 20000,
                        "capacity 20000");
            }

            // A cable extracts through the base half and gets at most 300/t.
            rig.baseBe.getEnergy().setEnergy(1000);
            // A null side stands in for an unsided query; extracting 1000 for real (simulate
            // false) may move at most the 300 bandwidth.
            IEnergyStorage cap = rig.level.getCapability(Capabilities.EnergyStorage.BLOCK, rig.base, null);
            check(helper, cap.extractEnergy(1000, false) == 300,
                    "cable extraction capped at 300");
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- battery slot ----

    /** The base's battery slot charges an Energy Unit at 20 IF/t. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void batterySlotChargesEnergyUnit(GameTestHelper helper) {
        // Without a fan or a neighbor, the only change to the buffer is the charge moving into the
        // battery slot: 500 minus 20 leaves 480.
        Rig rig = build(helper, 100, 8, false);
        try {
            ItemStack unit = new ItemStack(ModItems.ENERGY_UNIT.get());
            // insertItem returns the remainder, so an empty result means the whole unit was
            // accepted.
            check(helper, rig.baseBe.getItems().insertItem(0, unit, false).isEmpty(),
                    "energy unit accepted in the battery slot");
            check(helper, !rig.baseBe.getItems().isItemValid(0, new ItemStack(Blocks.DIRT)),
                    "dirt is not valid in the battery slot");

            rig.baseBe.getEnergy().setEnergy(500);
            rig.tick(1);

            // The unit's charge is read from its stack data after one tick.
            int unitEnergy = EnergyUnitItem.getEnergy(rig.baseBe.getItems().getStackInSlot(0));
            check(helper, unitEnergy == 20,
                    "unit charges at its 20/tick bandwidth, got " + unitEnergy);
            check(helper, rig.baseBe.getEnergy().getEnergyStored() == 480,
                    "buffer drops by 20, got " + rig.baseBe.getEnergy().getEnergyStored());
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- fan slot ----

    /** Only one fan fits in the slot. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void fanSlotOnlyTakesOneFan(GameTestHelper helper) {
        Rig rig = build(helper, 100, 8, false);
        try {
            check(helper, !rig.mainBe.getItems().isItemValid(0, new ItemStack(ModItems.ENERGY_UNIT.get())),
                    "only the fan fits");

            // Three fans are offered to an empty slot; a remainder of 2 proves the slot holds only
            // one.
            ItemStack rest = rig.mainBe.getItems().insertItem(0,
                    new ItemStack(ModItems.WINDGEN_FAN.get(), 3), false);
            check(helper, rest.getCount() == 2, "one fan per head, left " + rest.getCount());
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- breaking ----

    /** Breaking any one part removes the whole piece. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void breakingAPartRemovesTheWholePiece(GameTestHelper helper) {
        Rig rig = build(helper, 100, 8, true);
        try {
            // destroyBlock is called without block drops, so the item search below looks only for
            // the fan.
            rig.level.destroyBlock(rig.front(), false);

            check(helper, rig.level.getBlockState(rig.main).isAir(), "head center removed with the front part");
            check(helper, rig.level.getBlockState(rig.main.north()).isAir(), "head tail removed too");

            // The search box reaches 2 blocks around the head's center, which covers both the
            // front and tail parts.
            AABB around = new AABB(rig.main).inflate(2.0);
            boolean fanDropped = rig.level.getEntitiesOfClass(ItemEntity.class, around).stream()
                    .anyMatch(e -> e.getItem().is(ModItems.WINDGEN_FAN.get()));
            check(helper, fanDropped, "the fan drops when the head breaks");

            // base.above() is the base's upper half; breaking it must also remove the lower half
            // at base, while the pillar at base.above(2) stays.
            rig.level.destroyBlock(rig.base.above(), false);
            check(helper, rig.level.getBlockState(rig.base).isAir(), "base lower half removed with the upper half");
            check(helper, rig.level.getBlockState(rig.base.above(2)).is(ModBlocks.WINDGEN_PILLAR.get()),
                    "pillars stay");
        } finally {
            dismantle(rig, 8);
        }
        helper.succeed();
    }

    // ---- recipes ----

    /** All recipes load. */
    @GameTest(template = EMPTY, batch = BATCH)
    public static void recipesLoad(GameTestHelper helper) {
        // No rig is built here, so there is nothing to dismantle; each recipe id is looked up in
        // the bribevan namespace.
        for (String name : List.of("windgen_base", "windgen_pillar", "windgen_main", "windgen_fan")) {
            check(helper, helper.getLevel().getRecipeManager()
                            .byKey(ResourceLocation.fromNamespaceAndPath(
                                    "bribevan", name)).isPresent(),
                    name + " recipe should load");
        }
        helper.succeed();
    }
}
