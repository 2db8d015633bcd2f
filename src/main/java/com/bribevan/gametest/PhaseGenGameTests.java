/*
 * Game tests for the phase generator block entity: gen places a fresh generator and zeroes energy,
 * fill sets the tank, and tick calls the block entity's server tick directly a set number of
 * times. Each tick burns up to 100 mB of phase liquid at 0.5 IF per mB, limited by the tank and by
 * free buffer space. In one tick the generator can pour a filled unit or bucket from slot 0 and
 * burn it, and push energy made that tick to a neighbouring receiver. Other tests check slot 2
 * charging, the exposed capabilities, the recipe and the LEVEL property.
 */
package com.bribevan.gametest;

import com.bribevan.block.PhaseGenBlock;
import com.bribevan.block.PhaseGenBlockEntity;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModCapabilities;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 位相発電機のゲームテスト。
 * <p>1 tick あたり最大 100 mB を燃やし、1 mB につき 0.5 IF を生む。
 * 燃やす量はバッファの空きでも制限される。</p>
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class PhaseGenGameTests {

    /**
     * Name of the structure template every test here loads.
     */
    private static final String EMPTY = "empty";
    /**
     * Generator position relative to the structure; tick converts it to world coordinates.
     */
    private static final BlockPos GEN = new BlockPos(1, 1, 1);
    /** 出力を受けるだけのブロック。 */
    private static final BlockPos NEIGHBOR = new BlockPos(2, 1, 1);

    /**
     * Fails the test through the helper with the message when ok is false.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /** 発電機を置き直し、バッファを 0 に戻す。 */
    private static PhaseGenBlockEntity gen(GameTestHelper helper) {
        // Placing the block first makes a block entity available at GEN for the cast.
        helper.setBlock(GEN, ModBlocks.PHASE_GEN.get().defaultBlockState());
        PhaseGenBlockEntity be = (PhaseGenBlockEntity) helper.getBlockEntity(GEN);
        // 発電機と試験用受給者のエネルギーを毎回 0 に戻す。
        be.getEnergy().setEnergy(0);
        // TEST_RECEIVER is one static object shared by all tests, so its count is zeroed here
        // before any test reads it.
        ModCapabilities.TEST_RECEIVER.setEnergy(0);
        return be;
    }

    private static void tick(GameTestHelper helper, PhaseGenBlockEntity be, int n) {
        // serverTick takes world coordinates, so GEN is converted once before the loop.
        BlockPos abs = helper.absolutePos(GEN);
        for (int i = 0; i < n; i++) {
            // Calling serverTick directly runs exactly n ticks at once, without waiting on the
            // game's own ticks.
            PhaseGenBlockEntity.serverTick(helper.getLevel(), abs, be.getBlockState(), be);
        }
    }

    private static void fill(PhaseGenBlockEntity be, int mb) {
        // Zero or negative amounts set FluidStack.EMPTY rather than a stack of that size, which is
        // how tests empty the tank.
        be.getTank().setFluid(mb <= 0 ? FluidStack.EMPTY
                : new FluidStack(ModFluids.PHASE_LIQUID.get(), mb));
    }

    /** 1 tick あたり 100 mB を燃やし、50 IF を生む。 */
    @GameTest(template = EMPTY)
    public static void burnsHalfIfPerMbUpTo100PerTick(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        fill(be, 8000);

        // Worked: 8000 - 100 = 7900 left, and 100 × 0.5 = 50 IF stored.
        tick(helper, be, 1);
        check(helper, be.getTank().getFluidAmount() == 8000 - 100,
                "100 mB burned in one tick, tank " + be.getTank().getFluidAmount());
        check(helper, be.getEnergy().getEnergyStored() == 50, "50 IF per tick, got " + be.getEnergy().getEnergyStored());

        // Worked: 10 × 100 = 1000 mB burned and 10 × 50 = 500 IF stored.
        tick(helper, be, 9);   // 合計 10 tick
        check(helper, be.getTank().getFluidAmount() == 8000 - 1000,
                "1000 mB after 10 ticks, tank " + be.getTank().getFluidAmount());
        check(helper, be.getEnergy().getEnergyStored() == 500,
                "500 IF after 10 ticks, got " + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    /** 残量が 100 mB 未満でも残量ぶんだけ消費し、空で停止する。 */
    @GameTest(template = EMPTY)
    public static void stopsWhenTankEmpty(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        // Worked: tick 1 burns 100 for 50 IF, tick 2 burns the last 30 for 15 IF, ticks 3 to 5
        // burn nothing; 50 + 15 = 65.
        fill(be, 130);   // 消費 100/tick → 2 tick 目は 30 のみ

        tick(helper, be, 5);

        check(helper, be.getTank().isEmpty(), "tank empty");
        check(helper, be.getEnergy().getEnergyStored() == 65, "130 mB x 0.5 = 65 IF, got "
                + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    /** バッファが満杯なら燃やさず、空きがあればその分だけ燃やす。 */
    @GameTest(template = EMPTY)
    public static void doesNotWasteLiquidWhenBufferFull(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        fill(be, 2000);
        // 6000 serves as a full buffer here, so five ticks must leave all 2000 mB.
        be.getEnergy().setEnergy(6000);   // 空き 0
        tick(helper, be, 5);
        check(helper, be.getTank().getFluidAmount() == 2000, "full buffer: nothing burned, tank "
                + be.getTank().getFluidAmount());

        // 上限まで 30 IF（空き 30 → 消費 mB は min(100, 2000, 60) = 60）。
        be.getEnergy().setEnergy(6000 - 30);
        tick(helper, be, 1);
        int stored = be.getEnergy().getEnergyStored();
        int burned = 2000 - be.getTank().getFluidAmount();
        check(helper, stored == 6000, "buffer topped up, got " + stored);
        // The range 59..61 allows one mB of rounding either way from 60.
        check(helper, burned >= 59 && burned <= 61, "about 60 mB burned for 30 IF, got " + burned);
        helper.succeed();
    }

    /** 満タンの単位はタンクへ注がれて空で返る。バケツも同じ。 */
    @GameTest(template = EMPTY)
    public static void matterUnitAndBucketExchange(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);

        // 満タンの単位 → 充填 → 空の単位が 1 個返る。
        be.getItems().setStackInSlot(0,
                new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        // One tick both pours slot 0 into the tank and burns, which is why 900 rather than 1000 is
        // expected.
        tick(helper, be, 1);
        check(helper, be.getItems().getStackInSlot(0).isEmpty(), "filled unit consumed");
        ItemStack out = be.getItems().getStackInSlot(1);
        check(helper, out.is(ModItems.MATTER_UNIT.get()) && out.getCount() == 1,
                "empty unit returned, got " + out);
        // 同じ tick で燃える → 1000 充填して 100 mB 消費。
        check(helper, be.getTank().getFluidAmount() == 900,
                "1000 in, 100 burned: 900, got " + be.getTank().getFluidAmount());

        // バケツも空になって出口へ返る。
        fill(be, 0);
        be.getItems().setStackInSlot(1, ItemStack.EMPTY);
        be.getItems().setStackInSlot(0,
                new ItemStack(ModItems.PHASE_LIQUID_BUCKET.get()));
        tick(helper, be, 1);
        check(helper, be.getItems().getStackInSlot(1).is(Items.BUCKET), "bucket returned empty");

        // タンクが満杯のあいだ、単位は空にならない。
        fill(be, 8000);
        // With the tank at 8000 and the buffer full, no burn frees tank space, so the unit cannot
        // be poured.
        be.getEnergy().setEnergy(6000);   // 空き 0 → 燃やさない
        be.getItems().setStackInSlot(1, ItemStack.EMPTY);
        be.getItems().setStackInSlot(0,
                new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        tick(helper, be, 1);
        check(helper, !be.getItems().getStackInSlot(0).isEmpty(), "unit stays when the tank is full");

        // 水バケツは位相液として扱わない。
        check(helper, !be.getItems().isItemValid(0, new ItemStack(Items.WATER_BUCKET)),
                "water bucket is not valid");
        // Slot 1 rejects even an empty matter unit from isItemValid, so only the generator itself
        // fills it.
        check(helper, !be.getItems().isItemValid(1,
                new ItemStack(ModItems.MATTER_UNIT.get())), "output slot takes nothing from outside");
        helper.succeed();
    }

    /** 隣接の受給者へバッファから押し出す。 */
    @GameTest(template = EMPTY)
    public static void pushesEnergyToAdjacentReceiver(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        // 隣に受給先となる金ブロックを置く。
        helper.setBlock(NEIGHBOR, Blocks.GOLD_BLOCK.defaultBlockState());
        // 1000 mB covers ten ticks of burning, more than the four run.
        fill(be, 1000);

        tick(helper, be, 4);

        int received = ModCapabilities.TEST_RECEIVER.getEnergyStored();
        // Worked: 4 × 50 = 200 IF received with the buffer left at 0, so each tick's output leaves
        // the same tick.
        check(helper, received == 200, "4 ticks x 50 IF delivered, got " + received);
        check(helper, be.getEnergy().getEnergyStored() == 0, "buffer empty, got "
                + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    /** FE は取り出しのみ、液体は位相液の注入のみ受け付ける。 */
    @GameTest(template = EMPTY)
    public static void capabilitiesAreRestricted(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        // Both capabilities are looked up at world coordinates with a null side.
        BlockPos abs = helper.absolutePos(GEN);

        IEnergyStorage energy = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, abs, null);
        // Energy must be extractable but must refuse input.
        check(helper, energy != null && !energy.canReceive() && energy.canExtract(), "FE extract only");

        IFluidHandler fluid = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, abs, null);
        check(helper, fluid != null, "fluid capability present");
        // Water filled in EXECUTE mode must be accepted as 0 mB.
        check(helper, fluid.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 0,
                "rejects water");
        check(helper, fluid.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 500),
                IFluidHandler.FluidAction.EXECUTE) == 500, "accepts phase liquid");
        // 外からは抜き取れない。
        check(helper, fluid.drain(500, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "cannot be drained");
        // Only the 500 mB of phase liquid remains: the rejected water and the refused drain left
        // the tank unchanged.
        check(helper, be.getTank().getFluidAmount() == 500, "tank holds 500");
        helper.succeed();
    }

    /** バッテリースロットのエネルギー単位を毎 tick 20 ずつ充電する。 */
    @GameTest(template = EMPTY)
    public static void batterySlotChargesEnergyUnit(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);

        // insertItem with simulate false puts the unit into battery slot 2; an empty remainder
        // means all of it was taken.
        check(helper, be.getItems().insertItem(2,
                new ItemStack(ModItems.ENERGY_UNIT.get()), false).isEmpty(), "energy unit accepted");

        // No fluid is added, so the 500 IF buffer is the only source; one tick moves 20 into the
        // unit, leaving 480.
        be.getEnergy().setEnergy(500);
        tick(helper, be, 1);

        int unit = EnergyUnitItem.getEnergy(be.getItems().getStackInSlot(2));
        check(helper, unit == 20, "unit charges at 20/tick, got " + unit);
        check(helper, be.getEnergy().getEnergyStored() == 480, "buffer drops by 20, got "
                + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    /** phase_gen のレシピが読み込まれる。 */
    @GameTest(template = EMPTY)
    public static void phaseGenRecipeLoads(GameTestHelper helper) {
        // Looks up the bribevan:phase_gen key in the level's recipe manager.
        check(helper, helper.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "phase_gen")).isPresent(),
                "phase_gen recipe should load");
        helper.succeed();
    }

    /** ブロックの LEVEL がタンクの残量に従う。 */
    @GameTest(template = EMPTY)
    public static void levelFollowsTank(GameTestHelper helper) {
        PhaseGenBlockEntity be = gen(helper);
        // A full buffer stops burning, so the tank stays at exactly 8000, and later 0, when LEVEL
        // is read.
        be.getEnergy().setEnergy(6000);

        fill(be, 8000);
        // A tick runs before LEVEL is read; the tank change alone is not relied on to update the
        // block state.
        tick(helper, be, 1);
        check(helper, ((Integer) helper.getBlockState(GEN).getValue(PhaseGenBlock.LEVEL)) == 4,
                "full tank = level 4");

        fill(be, 0);
        tick(helper, be, 1);
        check(helper, ((Integer) helper.getBlockState(GEN).getValue(PhaseGenBlock.LEVEL)) == 0,
                "empty tank = level 0");
        helper.succeed();
    }
}
