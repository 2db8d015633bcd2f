/*
 * Game tests for the solar generator and the cat engine. Solar tests start from solar(), which
 * places the generator, clears the sky above it and zeroes both the generator's buffer and the
 * shared static ModCapabilities.TEST_RECEIVER. They then call serverTick directly through tick(),
 * so each call is exactly one tick of production, push or charging. Push checks place a gold block
 * at NEIGHBOR and read TEST_RECEIVER afterwards. Tests that change level-wide day time or rain
 * save the old values and restore them before their checks, because a failed check throws and
 * would otherwise leave the level changed for other tests.
 */
package com.bribevan.gametest;

import com.bribevan.block.CatEngineBlock;
import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.SolarGenBlockEntity;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModCapabilities;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game tests for the generators: the solar panel produces by time of day and
 * weather, a covered panel produces nothing, rain changes the rate, the buffer is
 * pushed into an adjacent receiver at its bandwidth, the cat engine's 500/tick
 * infinite stream and its on/off toggle, and an energy unit charging in the solar
 * panel's battery slot.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class GeneratorGameTests {

    private static final String EMPTY = "empty";
    /**
     * GEN and NEIGHBOR differ only in x, so the neighbour touches the generator's east face.
     */
    private static final BlockPos GEN = new BlockPos(1, 1, 1);
    private static final BlockPos NEIGHBOR = new BlockPos(2, 1, 1);

    /**
     * fail throws, so a test stops at its first failed check.
     */
    private static void check(GameTestHelper h, boolean ok, String msg) {
        if (!ok) h.fail(msg);
    }

    /**
     * Returns a generator with an empty buffer and a zeroed receiver, so every expected total
     * below counts only from this test's own ticks.
     */
    private static SolarGenBlockEntity solar(GameTestHelper helper) {
        helper.setBlock(GEN, ModBlocks.SOLAR_GEN.get().defaultBlockState());
        // Clear the sky above the generator so leftover blocks cannot cover it.
        // Covered tests add their own block afterwards.
        for (int dy = 1; dy <= 8; dy++) helper.setBlock(GEN.above(dy), Blocks.AIR.defaultBlockState());
        SolarGenBlockEntity be = (SolarGenBlockEntity) helper.getBlockEntity(GEN);
        be.getEnergy().setEnergy(0);
        // TEST_RECEIVER is a single static object shared by all tests, so energy delivered in an
        // earlier test would otherwise count here.
        ModCapabilities.TEST_RECEIVER.setEnergy(0);
        return be;
    }

    /**
     * Calls serverTick directly with the absolute position and the entity's current state; ticks
     * calls mean exactly that many generator ticks, independent of the game's own tick timing.
     */
    private static void tick(GameTestHelper helper, SolarGenBlockEntity be, int ticks) {
        BlockPos abs = helper.absolutePos(GEN);
        for (int i = 0; i < ticks; i++) {
            SolarGenBlockEntity.serverTick(helper.getLevel(), abs, be.getBlockState(), be);
        }
    }

    @GameTest(template = EMPTY)
    public static void solarProducesInDaylightWithOpenSky(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Day time and rain are level-wide, so the old values are kept and put back after the
        // ticks.
        long oldTime = level.getDayTime();
        float oldRain = level.getRainLevel(1);
        level.setRainLevel(0);
        level.setDayTime(1000); // day

        SolarGenBlockEntity be = solar(helper);
        tick(helper, be, 10);
        int stored = be.getEnergy().getEnergyStored();
        SolarGenBlockEntity.Status status = be.getStatus();
        // Restored before the checks, since a failing check throws and would skip the restore.
        level.setDayTime(oldTime);
        level.setRainLevel(oldRain);

        check(helper, status == SolarGenBlockEntity.Status.DAY, "status should be DAY, was " + status);
        check(helper, stored == 30, "3 IF/tick x 10 ticks = 30, got " + stored);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarStopsAtNightAndUnderCover(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long oldTime = level.getDayTime();
        float oldRain = level.getRainLevel(1);
        level.setRainLevel(0);

        // One entity is used for both phases, so the covered phase starts from whatever the night
        // phase stored.
        SolarGenBlockEntity be = solar(helper);
        level.setDayTime(13000); // night
        tick(helper, be, 10);
        int night = be.getEnergy().getEnergyStored();
        SolarGenBlockEntity.Status nightStatus = be.getStatus();

        level.setDayTime(1000); // day again, but now covered
        // Stone directly on top of the generator covers it, even though the time is back to day.
        helper.setBlock(GEN.above(), Blocks.STONE.defaultBlockState());
        tick(helper, be, 10);
        // Stored energy adds up across both phases; the night phase left 0, so 0 here means the
        // covered phase also produced nothing.
        int covered = be.getEnergy().getEnergyStored();
        SolarGenBlockEntity.Status coveredStatus = be.getStatus();

        level.setDayTime(oldTime);
        level.setRainLevel(oldRain);

        check(helper, night == 0 && nightStatus == SolarGenBlockEntity.Status.NIGHT,
                "night should give 0 / NIGHT, got " + night + " / " + nightStatus);
        check(helper, covered == 0 && coveredStatus == SolarGenBlockEntity.Status.BLOCKED,
                "covered should give 0 / BLOCKED, got " + covered + " / " + coveredStatus);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarRainMultiplier(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long oldTime = level.getDayTime();
        float oldRain = level.getRainLevel(1);
        // Rain level 1 is full rain; day time stays at 1000 so rain is the only difference from
        // the daylight test.
        level.setRainLevel(1); // full rain
        level.setDayTime(1000);

        SolarGenBlockEntity be = solar(helper);
        tick(helper, be, 100);
        int stored = be.getEnergy().getEnergyStored();
        SolarGenBlockEntity.Status status = be.getStatus();

        level.setDayTime(oldTime);
        level.setRainLevel(oldRain);

        check(helper, status == SolarGenBlockEntity.Status.RAIN, "status should be RAIN, was " + status);
        // If each tick's 0.6 were rounded on its own, 100 ticks would give 0 or 100; exactly 60
        // requires the fractions to add up across ticks.
        check(helper, stored == 60, "0.6 IF/tick x 100 ticks = 60, got " + stored);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarPushesToAdjacentReceiver(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long oldTime = level.getDayTime();
        // At night production is zero, so every change in the buffer comes from pushing.
        level.setDayTime(13000); // night: produce nothing, test the push only

        SolarGenBlockEntity be = solar(helper);
        helper.setBlock(NEIGHBOR, Blocks.GOLD_BLOCK.defaultBlockState());
        // Trace with a bandwidth of 100: the buffer goes 250 → 150 → 50 → 0 over three ticks, the
        // receiver goes 100 → 200 → 250, and the fourth tick moves nothing.
        be.getEnergy().setEnergy(250);

        tick(helper, be, 1);
        int afterOne = ModCapabilities.TEST_RECEIVER.getEnergyStored();
        tick(helper, be, 3);

        level.setDayTime(oldTime);
        check(helper, afterOne == 100, "one tick pushes the 100 bandwidth, got " + afterOne);
        check(helper, ModCapabilities.TEST_RECEIVER.getEnergyStored() == 250,
                "all 250 delivered, got " + ModCapabilities.TEST_RECEIVER.getEnergyStored());
        check(helper, be.getEnergy().getEnergyStored() == 0,
                "buffer empty, got " + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarCapabilityOnlyExtracts(GameTestHelper helper) {
        solar(helper);
        // The capability is queried with a null side, and cap != null is checked first; a null cap
        // fails and throws before canReceive could be called on it.
        net.neoforged.neoforge.energy.IEnergyStorage cap = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(GEN), null);
        check(helper, cap != null, "solar should expose an FE capability");
        check(helper, !cap.canReceive() && cap.canExtract(), "extract only");
        check(helper, cap.getMaxEnergyStored() == 1000, "capacity 1000");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarBatterySlotChargesEnergyUnit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long oldTime = level.getDayTime();
        level.setDayTime(13000); // night: the buffer starts empty and only the battery moves

        SolarGenBlockEntity be = solar(helper);
        ItemStack unit = new ItemStack(ModItems.ENERGY_UNIT.get());
        // insertItem with simulate=false really inserts and returns the remainder; an empty
        // remainder means the whole unit was accepted.
        check(helper, be.getItems().insertItem(0, unit, false).isEmpty(),
                "energy unit accepted in the battery slot");
        check(helper, !be.getItems().isItemValid(0, new ItemStack(Blocks.DIRT)),
                "dirt is not valid in the battery slot");

        // Night gives no production and no neighbour is placed, so the buffer can only drain into
        // the battery slot: 500 − 20 = 480.
        be.getEnergy().setEnergy(500); // as if earlier sun charged the buffer
        tick(helper, be, 1);

        int unitFe = EnergyUnitItem.getEnergy(be.getItems().getStackInSlot(0));
        int bufFe = be.getEnergy().getEnergyStored();
        level.setDayTime(oldTime);
        check(helper, unitFe == 20, "unit charges at its 20/tick bandwidth, got " + unitFe);
        check(helper, bufFe == 480, "buffer drops by 20, got " + bufFe);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void catEnginePushes500PerTick(GameTestHelper helper) {
        helper.setBlock(GEN, ModBlocks.CAT_ENGINE.get().defaultBlockState());
        helper.setBlock(NEIGHBOR, Blocks.GOLD_BLOCK.defaultBlockState());
        // The receiver is reset here because this test does not use solar().
        ModCapabilities.TEST_RECEIVER.setEnergy(0);

        CatEngineBlockEntity be = (CatEngineBlockEntity) helper.getBlockEntity(GEN);
        BlockPos abs = helper.absolutePos(GEN);
        // The two calls run two engine ticks back to back; the receiver should read 500 and then
        // 1000.
        CatEngineBlockEntity.serverTick(helper.getLevel(), abs, be.getBlockState(), be);
        int one = ModCapabilities.TEST_RECEIVER.getEnergyStored();
        CatEngineBlockEntity.serverTick(helper.getLevel(), abs, be.getBlockState(), be);
        int two = ModCapabilities.TEST_RECEIVER.getEnergyStored();

        check(helper, one == 500, "first tick pushes 500, got " + one);
        check(helper, two == 1000, "infinite: second tick pushes another 500, got " + two);

        net.neoforged.neoforge.energy.IEnergyStorage cap = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, abs, null);
        // Asking for 1000 but receiving 500 shows that extraction is capped per call, even though
        // the engine's supply does not run out.
        check(helper, cap != null && cap.extractEnergy(1000, false) == 500,
                "cable extraction capped at 500 per call");
        helper.succeed();
    }

    /**
     * A right-click turns generation off (push stops, capability gone) and on again.
     * The flag is blockstate, so it survives save/load.
     */
    @GameTest(template = EMPTY)
    public static void catEngineRightClickTogglesGeneration(GameTestHelper helper) {
        helper.setBlock(GEN, ModBlocks.CAT_ENGINE.get().defaultBlockState());
        helper.setBlock(NEIGHBOR, Blocks.GOLD_BLOCK.defaultBlockState());
        BlockPos abs = helper.absolutePos(GEN);
        ServerLevel level = helper.getLevel();

        // ENABLED is a blockstate property, so the freshly placed default state must already read
        // true.
        check(helper, level.getBlockState(abs).getValue(CatEngineBlock.ENABLED), "default state is on");

        // Off: right-click with an EMPTY HAND (a block in hand would place itself on it).
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The hit is at the block's centre on its top face, with the inside flag false.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                abs.getCenter(), Direction.UP, abs, false);
        // useWithoutItem runs the block's empty-hand interaction directly on the current state,
        // writing the toggled state into the level.
        level.getBlockState(abs).useWithoutItem(level, player, hit);
        check(helper, !level.getBlockState(abs).getValue(CatEngineBlock.ENABLED),
                "right-click turns it off");

        ModCapabilities.TEST_RECEIVER.setEnergy(0);
        // The block entity is fetched again from the level after the state change, not kept from
        // before.
        CatEngineBlockEntity be = (CatEngineBlockEntity) level.getBlockEntity(abs);
        // The receiver was just zeroed, so any energy pushed on this tick would show up in the
        // next check.
        CatEngineBlockEntity.serverTick(level, abs, level.getBlockState(abs), be);
        check(helper, ModCapabilities.TEST_RECEIVER.getEnergyStored() == 0, "off: nothing pushed");
        check(helper, level.getCapability(Capabilities.EnergyStorage.BLOCK, abs, null) == null,
                "off: no energy capability");

        // Survives a save/load: the blockstate is the persistence.
        net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtUtils.writeBlockState(level.getBlockState(abs));
        // Round-trips the state through NBT with the block registry lookup; the decoded state must
        // still carry ENABLED false.
        check(helper, !net.minecraft.nbt.NbtUtils.readBlockState(level.holderLookup(net.minecraft.core.registries.Registries.BLOCK), tag)
                .getValue(CatEngineBlock.ENABLED), "off state survives NBT");

        // On again.
        level.getBlockState(abs).useWithoutItem(level, player, hit);
        // A second identical click flips ENABLED back to true.
        check(helper, level.getBlockState(abs).getValue(CatEngineBlock.ENABLED), "right-click turns it on again");
        be = (CatEngineBlockEntity) level.getBlockEntity(abs);
        CatEngineBlockEntity.serverTick(level, abs, level.getBlockState(abs), be);
        // The receiver was at 0 after the off tick, so 500 means exactly one full push after
        // switching on.
        check(helper, ModCapabilities.TEST_RECEIVER.getEnergyStored() == 500,
                "on again: pushes 500, got " + ModCapabilities.TEST_RECEIVER.getEnergyStored());
        check(helper, level.getCapability(Capabilities.EnergyStorage.BLOCK, abs, null) != null,
                "on: capability back");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void solarRecipeLoads(GameTestHelper helper) {
        // The recipe id is bribevan:solar_gen.
        check(helper, helper.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "solar_gen"))
                .isPresent(), "solar_gen recipe should load");
        // Reached only when the recipe lookup found the entry, since a failed check throws first.
        helper.succeed();
    }
}
