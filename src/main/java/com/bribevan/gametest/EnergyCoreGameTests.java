/*
 * Game tests for the energy unit items and batteries: their FE capability, the energy data
 * component, the BatterySlot transfer helpers, ModEnergyStorage, the config fallbacks, and the
 * battery slots of the fusor and metal former. Each test builds stacks through unit(), reads their
 * storage through cap(), and asserts through check(). Tests that finish in the same tick call
 * helper.succeed() as their last step. The two fusor tests instead poll with succeedWhen until the
 * block entity has pulled energy out of the battery slot.
 */
package com.bribevan.gametest;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModDataComponents;
import com.bribevan.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Game tests for the energy units and batteries — their FE storage, their item component,
 * the battery-slot helpers and the energy config.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("bribevan")
public class EnergyCoreGameTests {

    private static final String EMPTY = "empty";
    /**
     * Position relative to the test structure, as GameTestHelper positions always are; the fusor
     * goes here and the metal former one block east.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * helper.fail throws, so the first failed check ends the test and later checks in the same
     * method do not run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Puts the charge in the stack's energy component; withEnergy clamps to capacity, so
     * unit(99999) holds 10000 (asserted in energyComponentPersists).
     */
    private static ItemStack unit(int energy) {
        return EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT.get()), energy);
    }

    /**
     * The throw after helper.fail makes the method end on every path, so callers never receive a
     * null storage.
     */
    private static IEnergyStorage cap(GameTestHelper helper, ItemStack stack) {
        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (storage == null) {
            helper.fail("no FE capability on " + stack);
            throw new IllegalStateException();
        }
        return storage;
    }

    /**
     * Verifies the plain unit: 10000 FE capacity, no stacking, and 20 FE per receive or extract
     * call.
     */
    @GameTest(template = EMPTY)
    public static void energyUnitChargesWithinLimits(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.ENERGY_UNIT.get());
        check(helper, stack.getMaxStackSize() == 1, "energy unit should not stack");

        IEnergyStorage storage = cap(helper, stack);
        check(helper, storage.getMaxEnergyStored() == 10000, "capacity should be 10000");
        check(helper, storage.getEnergyStored() == 0, "a new unit is empty");

        // Charging limited to 20 FE per call.
        check(helper, storage.extractEnergy(100, false) == 0, "nothing to extract from an empty unit");
        // A simulated call must report the same 20 FE cap as a real one while leaving the stored
        // amount at 0, as the next check confirms.
        check(helper, storage.receiveEnergy(1000, true) == 20, "simulated receive limited to 20");
        check(helper, storage.getEnergyStored() == 0, "simulate must not change energy");

        int received = storage.receiveEnergy(1000, false);
        check(helper, received == 20, "receive limited to 20 per call");
        check(helper, EnergyUnitItem.getEnergy(stack) == 20, "energy stored in the component");

        // Counting starts at 1 because the receive above already moved 20 FE; the loop stops on
        // the first call that accepts 0, so 10000 / 20 gives exactly 500 calls.
        int calls = 1;
        while (storage.receiveEnergy(1000, false) > 0) {
            calls++;
        }
        check(helper, calls == 500, "10000 / 20 = 500 calls to fill, got " + calls);
        check(helper, storage.getEnergyStored() == 10000, "full at 10000, got " + storage.getEnergyStored());
        check(helper, storage.receiveEnergy(5, false) == 0, "a full unit accepts nothing");

        // Discharging limited to 20 FE per call as well.
        check(helper, storage.extractEnergy(1000, false) == 20, "extract limited to 20 per call");
        // From full: 10000 - 20 - 7 = 9973, the value the fresh capability must read next.
        check(helper, storage.extractEnergy(7, false) == 7, "small extract");
        // A new capability object sees 9973, so the charge lives in the stack's component rather
        // than in the earlier capability instance.
        check(helper, cap(helper, stack).getEnergyStored() == 9973, "a fresh capability reads the component");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void energyComponentPersists(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        ItemStack stack = unit(1234);

        // Codec (disk) round trip.
        Tag saved = stack.save(registries);
        // save returns a generic Tag, and an item stack saves as a compound, so the cast lets
        // parseOptional rebuild it.
        ItemStack loaded = ItemStack.parseOptional(registries, (CompoundTag) saved);
        check(helper, loaded.is(ModItems.ENERGY_UNIT.get()) && EnergyUnitItem.getEnergy(loaded) == 1234,
                "codec round trip lost energy: " + saved);

        // Stream (network) round trip.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        // The Netty buffer is released in finally so it is freed even when a check throws.
        try {
            ItemStack.STREAM_CODEC.encode(buf, stack);
            ItemStack synced = ItemStack.STREAM_CODEC.decode(buf);
            check(helper, EnergyUnitItem.getEnergy(synced) == 1234, "stream codec lost energy");
        } finally {
            buf.release();
        }

        // withEnergy clamps to capacity, and the bar reflects the charge.
        check(helper, unit(99999).get(ModDataComponents.ENERGY.get()) == 10000, "withEnergy clamps to capacity");
        // 13 is the full width of the vanilla durability bar, so a unit at capacity must draw a
        // full bar.
        check(helper, unit(10000).getBarWidth() == 13, "full bar");
        // A stack that never got an energy component counts as 0 FE and draws no bar.
        check(helper, new ItemStack(ModItems.ENERGY_UNIT.get()).getBarWidth() == 0, "empty bar");
        helper.succeed();
    }

    /**
     * Checks how BatterySlot moves energy: each transfer is limited by the smallest of the item's
     * 20 FE bandwidth, the rate passed in, the space left in the receiver and the energy left in
     * the source.
     */
    @GameTest(template = EMPTY)
    public static void batterySlotMovesEnergy(GameTestHelper helper) {
        // A machine buffer that accepts FE (like a block entity's own storage).
        int[] changes = {0};
        // The one-element array is a mutable counter the lambda can change; it counts onChanged
        // calls.
        ModEnergyStorage machine = ModEnergyStorage.receiver(2000, 50, () -> changes[0]++);

        // Discharge speed is limited by the item.
        ItemStack full = unit(10000);
        // The rate of 50 is above the item's 20, so 20 moves: the machine goes from 0 to 20 and
        // the unit from 10000 to 9980.
        check(helper, BatterySlot.dischargeItem(full, machine, 50) == 20, "item bandwidth (20) limits discharge");
        check(helper, machine.getEnergyStored() == 20 && EnergyUnitItem.getEnergy(full) == 9980, "discharge moved wrong amounts");
        check(helper, changes[0] == 1, "onChanged should run once, ran " + changes[0]);
        // Here the rate of 5 is the smallest limit, so only 5 FE moves.
        check(helper, BatterySlot.dischargeItem(full, machine, 5) == 5, "machine rate (5) limits discharge");
        // With 1995 of 2000 stored, only 5 FE of space is left; once that fills, the next
        // discharge moves 0.
        machine.setEnergy(1995);
        check(helper, BatterySlot.dischargeItem(full, machine, 50) == 5, "machine space limits discharge");
        check(helper, BatterySlot.dischargeItem(full, machine, 50) == 0 && machine.isFull(), "full machine");

        // Charge speed is limited by the item, using addEnergy to bypass the "can't receive" side.
        ModEnergyStorage generator = ModEnergyStorage.provider(1000, 100, () -> changes[0]++);
        // The provider refuses outside input, as the check two lines down shows, so addEnergy is
        // the only way to fill it here.
        generator.addEnergy(1000, false);
        check(helper, generator.getEnergyStored() == 1000, "addEnergy ignores the receive limit of 0");
        check(helper, generator.receiveEnergy(10, false) == 0, "generator accepts nothing from outside");

        ItemStack empty = unit(0);
        // 20 FE goes from the generator to the empty unit, leaving 1000 - 20 = 980.
        check(helper, BatterySlot.chargeItem(empty, generator, 100) == 20, "item bandwidth limits charging");
        check(helper, generator.getEnergyStored() == 980 && EnergyUnitItem.getEnergy(empty) == 20, "charge moved wrong amounts");
        // Only 3 FE is left in the source, so charging takes 3 even though the item and the rate
        // allow more.
        generator.setEnergy(3);
        check(helper, BatterySlot.chargeItem(empty, generator, 100) == 3, "source energy limits charging");

        // Large moves are capped by the item's bandwidth even when the machine allows more.
        check(helper, BatterySlot.transfer(cap(helper, full), machine, 100) == 0, "machine already full");
        machine.setEnergy(0);
        // After the machine is emptied, the item's 20 FE bandwidth caps a transfer allowed up to
        // 100; the machine now holds 20.
        check(helper, BatterySlot.transfer(cap(helper, full), machine, 100) == 20, "transfer limited by item");

        // A receive-only internal buffer cannot act as a source.
        check(helper, BatterySlot.transfer(machine, cap(helper, empty), 100) == 0, "receiver cannot extract");
        // A diamond has no FE capability, so discharging it moves nothing.
        check(helper, BatterySlot.dischargeItem(new ItemStack(Items.DIAMOND), machine, 50) == 0, "no FE item");

        // tryConsume takes all-or-nothing.
        check(helper, machine.tryConsume(20) && machine.getEnergyStored() == 0, "tryConsume takes everything");
        // With 0 stored, asking for 1 must fail and take nothing.
        check(helper, !machine.tryConsume(1), "tryConsume is all or nothing");

        // Save/load round trip.
        CompoundTag tag = new CompoundTag();
        generator.setEnergy(777);
        // Saves under the key "Energy"; load must use the same key to find the value.
        generator.save(tag, "Energy", helper.getLevel().registryAccess());
        ModEnergyStorage copy = ModEnergyStorage.provider(1000, 100, () -> {});
        copy.load(tag, "Energy", helper.getLevel().registryAccess());
        check(helper, copy.getEnergyStored() == 777, "storage save/load");
        helper.succeed();
    }

    /**
     * Checks that config reads fall back to defaults when a spec is not loaded, and that the real
     * settings declare the expected defaults.
     */
    @GameTest(template = EMPTY)
    public static void configFallsBackToDefaults(GameTestHelper helper) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ModConfigSpec.BooleanValue flag = builder.define("flag", true);
        ModConfigSpec.IntValue rate = builder.defineInRange("rate", 1000, 1, Integer.MAX_VALUE);
        // The spec is built here and never registered or loaded, so isLoaded is false and
        // readOrDefault must return the defined defaults.
        ModConfigSpec unloaded = builder.build();
        check(helper, !unloaded.isLoaded(), "test spec should not be loaded");
        check(helper, RailgunConfig.readOrDefault(unloaded, flag), "unloaded boolean -> default");
        check(helper, RailgunConfig.readOrDefault(unloaded, rate) == 1000, "unloaded int -> default");

        // The real config declares its defaults.
        check(helper, RailgunConfig.ENERGY_REQUIRED.getDefault(), "energyRequired defaults to true");
        check(helper, RailgunConfig.REACTOR_CHARGE_RATE.getDefault() == 1000, "reactorChargeRate default 1000");
        check(helper, RailgunConfig.GENERATOR_MULTIPLIER.getDefault() == 1.0, "generatorMultiplier default 1.0");

        // And the real accessors return something in range, whatever the loaded config holds.
        RailgunConfig.energyRequired();
        check(helper, RailgunConfig.reactorChargeRate() >= 1, "reactor charge rate in range");
        check(helper, RailgunConfig.generatorMultiplier() >= 0, "generator multiplier in range");
        helper.succeed();
    }

    /**
     * Checks that battery slots accept any item with an FE capability, not only the mod's own
     * units.
     */
    @GameTest(template = EMPTY)
    public static void batterySlotsAcceptAnyFeItem(GameTestHelper helper) {
        // Battery slots accept any item carrying the FE capability, not only the mod's own units.
        ItemStack fake = new ItemStack(Items.LIGHTNING_ROD);
        // The rest of the test relies on a lightning rod stack having an FE capability in the test
        // environment, so this is checked first.
        check(helper, BatterySlot.isEnergyItem(fake), "the test-only FE item should have the capability");

        helper.setBlock(POS, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        if (helper.getBlockEntity(POS) instanceof ImagFusorBlockEntity fusor) {
            ItemStackHandler items = fusor.getItems();
            // Slot 3 is the fusor slot the messages call the battery slot; the fusor tests further
            // down also place batteries there.
            int slot = 3;
            check(helper, items.isItemValid(slot, unit(0)), "fusor battery slot accepts an energy unit");
            check(helper, items.isItemValid(slot, fake), "fusor battery slot accepts any FE item");
            check(helper, !items.isItemValid(slot, new ItemStack(Items.DIAMOND)), "fusor battery slot rejects others");
            // insertItem returns what it could not insert, so an empty result means the whole
            // stack was accepted.
            check(helper, items.insertItem(slot, fake.copy(), false).isEmpty(), "FE item inserted in the fusor");

            BlockPos formerPos = POS.east();
            helper.setBlock(formerPos, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
            // The block entities are nested checks, so succeed runs only once both blocks exist
            // and every check has passed.
            if (helper.getBlockEntity(formerPos) instanceof MetalFormerBlockEntity former) {
                int battery = 2;
                check(helper, former.getItems().isItemValid(battery, unit(10000)), "former battery accepts an energy unit");
                check(helper, former.getItems().isItemValid(battery, fake), "former battery accepts any FE item");
                check(helper, !former.getItems().isItemValid(battery, new ItemStack(Items.IRON_INGOT)), "former battery rejects others");
                helper.succeed();
            } else {
                helper.fail("metal former block entity missing");
            }
        } else {
            helper.fail("imag fusor block entity missing");
        }
    }

    /**
     * Shared checks for a battery type. capacity / transfer must divide evenly for the fill-call
     * count to match; the callers use 20000 / 40 and 40000 / 80, which both give 500.
     */
    private static void checkBattery(GameTestHelper helper, ItemStack stack, int capacity, int transfer) {
        check(helper, stack.getMaxStackSize() == 1, "battery should not stack");
        IEnergyStorage storage = cap(helper, stack);
        check(helper, storage.getMaxEnergyStored() == capacity, "capacity should be " + capacity);
        check(helper, storage.getEnergyStored() == 0, "a new battery is empty");

        check(helper, storage.receiveEnergy(100000, true) == transfer, "simulated receive limited to " + transfer);
        check(helper, storage.receiveEnergy(100000, false) == transfer, "receive limited per call");
        int calls = 1;
        while (storage.receiveEnergy(100000, false) > 0) {
            calls++;
        }
        check(helper, calls == capacity / transfer, "calls to fill: " + calls);
        check(helper, storage.getEnergyStored() == capacity, "full at " + capacity);
        check(helper, storage.extractEnergy(100000, false) == transfer, "extract limited per call");

        // Asking for twice the capacity must store exactly the capacity, whatever charge the stack
        // holds after the extract above.
        check(helper, EnergyUnitItem.withEnergy(stack, capacity * 2).get(ModDataComponents.ENERGY.get()) == capacity, "withEnergy clamps to the battery capacity");
        check(helper, stack.getBarWidth() == 13, "full bar");
        // A new stack of the same item carries no component and so draws an empty bar.
        check(helper, new ItemStack(stack.getItem()).getBarWidth() == 0, "empty bar");
    }

    @GameTest(template = EMPTY)
    public static void highBatteryCapacityAndTransfer(GameTestHelper helper) {
        // The high battery should hold 20000 FE and move 40 FE per call.
        checkBattery(helper, new ItemStack(ModItems.ENERGY_UNIT_HIGH.get()), 20000, 40);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void megaBatteryCapacityAndTransfer(GameTestHelper helper) {
        // The mega battery should hold 40000 FE and move 80 FE per call.
        checkBattery(helper, new ItemStack(ModItems.ENERGY_UNIT_MEGA.get()), 40000, 80);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void highAndMegaRecipesGiveEmptyBatteries(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (String[] pair : new String[][] { {"energy_unit_high", "high"}, {"energy_unit_mega", "mega"} }) {
            Optional<RecipeHolder<?>> holder = level.getRecipeManager().byKey(
                    ResourceLocation.fromNamespaceAndPath("bribevan", pair[0]));
            check(helper, holder.isPresent(), "missing recipe " + pair[0]);
            // If the recipe is missing, the failed check above throws first, so get() is only
            // reached when the holder is present.
            ItemStack out = holder.get().value().getResultItem(level.registryAccess());
            Item expected = pair[1].equals("high") ? ModItems.ENERGY_UNIT_HIGH.get() : ModItems.ENERGY_UNIT_MEGA.get();
            check(helper, out.is(expected) && out.getCount() == 1, pair[0] + " should output one battery, got " + out);
            // The output must carry no energy component at all, not just a zero value; getEnergy
            // reads a missing component as 0.
            check(helper, EnergyUnitItem.getEnergy(out) == 0 && !out.has(ModDataComponents.ENERGY.get()),
                    pair[0] + " output should be empty");
        }
        helper.succeed();
    }

    /**
     * Checks that a mega battery in the fusor's battery slot charges the fusor, and that the
     * energy moved out of the battery matches the energy that arrived.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void highAndMegaWorkInFusorBatterySlot(GameTestHelper helper) {
        helper.setBlock(POS, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        if (helper.getBlockEntity(POS) instanceof ImagFusorBlockEntity be) {
            // The fusor buffer starts at 0, so any energy it holds later must have come from the
            // battery.
            be.getEnergy().setEnergy(0);
            be.getItems().setStackInSlot(3,
                    EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT_MEGA.get()), 3000));
            // succeedWhen runs the assertions again each tick until they pass or the 200-tick
            // timeout ends the test.
            helper.succeedWhen(() -> {
                helper.assertTrue(be.getEnergy().getEnergyStored() > 0, "mega battery should charge the fusor");
                // The battery's remaining charge plus the fusor's stored energy must always add up
                // to the starting 3000, e.g. 2980 + 20.
                helper.assertTrue(EnergyUnitItem.getEnergy(be.getItems().getStackInSlot(3))
                        + be.getEnergy().getEnergyStored() == 3000, "energy must be conserved");
            });
        } else {
            helper.fail("imag fusor block entity missing");
        }
    }

    /**
     * Checks that a high battery placed in the fusor's battery slot charges the fusor.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void highBatteryInsertableInFusorSlot(GameTestHelper helper) {
        helper.setBlock(POS, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        if (helper.getBlockEntity(POS) instanceof ImagFusorBlockEntity be) {
            be.getEnergy().setEnergy(0);
            // A 500 FE charge is enough for the fusor to receive something within the 200-tick
            // timeout.
            be.getItems().setStackInSlot(3,
                    EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT_HIGH.get()), 500));
            helper.succeedWhen(() ->
                    helper.assertTrue(be.getEnergy().getEnergyStored() > 0, "high battery should charge the fusor"));
        } else {
            helper.fail("imag fusor block entity missing");
        }
    }
}
