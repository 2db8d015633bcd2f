/*
 * Drives item use end to end on the shared host: the terminal installer and app chips, the three
 * energy unit tiers, the matter unit and phase liquid bucket with their fluid capability, the imag
 * seed and foods, and the induction factor at the portable developer. Server-side use goes through
 * ThrownItemsTest or the player's gameMode, and the client player's TerminalData is read back to
 * check that results reach the client. Stack counts are checked after each use to tell a consumed
 * item from a refused one. Item model properties are read from ItemProperties to check the values
 * the client textures depend on.
 */
package com.bribevan.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.block.ImagPlantBlock;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.network.DevelopActionPayload;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.terminal.TerminalData;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import org.junit.jupiter.api.Test;

/** I5 terminal installer, I6 app chips, I7 induction factor, I8 energy units, I9 matter unit, I11 bucket, I12 seed and foods. */
class ItemUseTest {

    /**
     * Lets this class's tests share ThrownItemsTest's player setup.
     */
    static ServerPlayer player(int x, GameType mode) {
        return ThrownItemsTest.player(x, mode);
    }

    /**
     * True when the use result consumes the action, which these tests read as the item having been
     * accepted.
     */
    static boolean use(ServerPlayer p, Item item, int count) {
        return ThrownItemsTest.use(p, item, count).consumesAction();
    }

    static boolean useOn(ServerPlayer p, BlockPos pos, Direction face) {
        // atCenterOf then relative(face, 0.5) puts the hit point on the face itself; for UP on a
        // block at y 63 the point is at y 64 over the block's centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        // Goes through the server game mode with the main-hand item, as a right click on a block
        // would.
        return p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit).consumesAction();
    }

    static LocalPlayer client() {
        // The client-side player on the same host, used to check what was synced.
        return Host.get().mc.player;
    }

    @Test
    void installerAndChipsInstallSyncedToTheClient() {
        ServerPlayer p = player(3100, GameType.SURVIVAL);
        // a chip needs the terminal first: refused and kept
        assertFalse(use(p, ModItems.APP_CHIP_MUSIC.get(), 1));
        // Before any installer the chip is refused, the single chip stays, and the client sees no
        // MUSIC app.
        assertEquals(1, p.getMainHandItem().getCount());
        assertFalse(TerminalData.get(client()).hasApp(TerminalApps.MUSIC));

        // Of two installers one is used, leaving 1 in hand.
        assertTrue(use(p, ModItems.TERMINAL_INSTALLER.get(), 2));
        assertEquals(1, p.getMainHandItem().getCount());
        assertTrue(TerminalData.get(client()).installed());
        // a second installer is refused and kept
        assertFalse(ThrownItemsTest.use(p).consumesAction());
        assertEquals(1, p.getMainHandItem().getCount());

        // Each chip stack starts at 2 and must end at 1, then the same chip used again must leave
        // that 1 unchanged.
        for (var chip : ModItems.appChips()) {
            assertTrue(use(p, chip.get(), 2), chip.getId().toString());
            assertEquals(1, p.getMainHandItem().getCount());
            assertTrue(TerminalData.get(client()).hasApp(chip.get().app()), chip.getId().toString());
            // the same app again: refused, chip kept
            assertFalse(ThrownItemsTest.use(p).consumesAction());
            assertEquals(1, p.getMainHandItem().getCount());
        }
        // After all chips, the client's installed list must equal TerminalApps.all() in the same
        // order, since List equality compares element by element.
        assertEquals(List.copyOf(TerminalApps.all()),
                com.bribevan.terminal.TerminalAccess.installedApps(client()));
    }

    @Test
    void energyUnitsChargeAtTheirTierRateAndShowTheBar() {
        // Each row pairs a tier's capacity with its per-call rate, in the same order as units.
        int[][] tiers = {{10000, 20}, {20000, 40}, {40000, 80}};
        Item[] units = {ModItems.ENERGY_UNIT.get(), ModItems.ENERGY_UNIT_HIGH.get(), ModItems.ENERGY_UNIT_MEGA.get()};
        Host.get();
        var chargeProperty = net.minecraft.client.renderer.item.ItemProperties.getProperty(units[0],
                ResourceLocation.fromNamespaceAndPath("bribevan", "energy"));
        for (int i = 0; i < 3; i++) {
            ItemStack stack = new ItemStack(units[i]);
            IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            assertEquals(0, storage.getEnergyStored());
            assertEquals(0, stack.getBarWidth());
            // An offer of 1000 is cut to the tier rate, e.g. 20 for the first tier, and the stored
            // amount then equals that rate.
            assertEquals(tiers[i][1], storage.receiveEnergy(1000, false), "rate of tier " + i);
            assertEquals(tiers[i][1], EnergyUnitItem.getEnergy(stack));
            EnergyUnitItem.withEnergy(stack, tiers[i][0] / 2);
            assertTrue(stack.isBarVisible());
            // Half of the 13-pixel bar is 6.5, expected as 7.
            assertEquals(7, stack.getBarWidth(), "half full");
            // With 5 below capacity the 1000 offer takes only the 5 of room, e.g. 9995 + 5 = 10000
            // for the first tier, and the bar reads full at 13.
            EnergyUnitItem.withEnergy(stack, tiers[i][0] - 5);
            // a full unit takes no more than its room
            assertEquals(5, stack.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(1000, false));
            assertEquals(13, stack.getBarWidth());
            // Extraction is capped by the same rate, so the first tier goes from 10000 to 9980.
            assertEquals(tiers[i][1], stack.getCapability(Capabilities.EnergyStorage.ITEM).extractEnergy(1000, false));
            assertEquals(tiers[i][0] - tiers[i][1], EnergyUnitItem.getEnergy(stack));
        }
        ItemStack empty = new ItemStack(units[0]);
        // Writing 99999 into the first tier is expected to store its 10000 capacity.
        ItemStack full = EnergyUnitItem.withEnergy(new ItemStack(units[0]), 99999);
        assertEquals(10000, EnergyUnitItem.getEnergy(full), "clamped to capacity");
        // The bribevan:energy property must read higher for the full unit than for the empty one;
        // level and entity are passed as null.
        assertTrue(chargeProperty.call(full, null, null, 0) > chargeProperty.call(empty, null, null, 0));
    }

    @Test
    void matterUnitAndBucketMovePhaseLiquid() {
        ServerPlayer p = player(3110, GameType.SURVIVAL);
        // The pool is at y 63, below the player's feet and two blocks ahead along z.
        BlockPos pool = new BlockPos(3110, 63, 2);
        p.level().setBlock(pool, ModBlocks.PHASE_LIQUID.get().defaultBlockState(), 3);
        // Yaw 0 faces positive z and pitch 39 looks down toward the pool.
        p.moveTo(3110.5, 64, 0.5, 0, 39);
        assertTrue(p.level().getFluidState(pool).isSource());

        // an empty unit looking at the source collects it; the filled one goes to the inventory
        assertTrue(use(p, ModItems.MATTER_UNIT.get(), 2));
        // With two empty units in hand, collecting leaves one in hand and puts the filled unit
        // into the inventory.
        assertTrue(p.level().getBlockState(pool).isAir());
        assertEquals(1, p.getMainHandItem().getCount());
        assertTrue(p.getInventory().contains(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get())));
        // nothing left to collect: refused
        assertFalse(ThrownItemsTest.use(p).consumesAction());

        // the filled unit places a source against the face looked at
        p.level().setBlock(pool, Blocks.STONE.defaultBlockState(), 3);
        // Stone at the pool gives a top face to aim at, so the new source goes one block above it.
        assertTrue(use(p, ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 1));
        BlockPos placed = pool.above();
        assertTrue(p.level().getFluidState(placed).is(ModFluids.PHASE_LIQUID.get()));
        // After placing, the hand holds an empty matter unit again.
        assertTrue(p.getMainHandItem().is(ModItems.MATTER_UNIT.get()));

        // the bucket of phase liquid pours it out
        p.level().setBlock(placed, Blocks.AIR.defaultBlockState(), 3);
        // Same view and same stone top: the bucket pours into placed and becomes an empty vanilla
        // bucket.
        assertTrue(use(p, ModItems.PHASE_LIQUID_BUCKET.get(), 1));
        assertTrue(p.getMainHandItem().is(Items.BUCKET));
        assertTrue(p.level().getFluidState(placed).is(ModFluids.PHASE_LIQUID.get()));

        // its fluid capability holds exactly one bucket of phase liquid, for a single unit only
        IFluidHandlerItem unit = new ItemStack(ModItems.MATTER_UNIT.get()).getCapability(Capabilities.FluidHandler.ITEM);
        // Only a full 1000 of phase liquid fills the unit; 500 of it and 1000 of water both return
        // 0.
        assertEquals(0, unit.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 500), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(0, unit.fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(1000, unit.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1000), IFluidHandler.FluidAction.EXECUTE));
        // Filling swaps the handler's container to the filled item, and draining 1000 swaps it
        // back.
        assertTrue(unit.getContainer().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        assertEquals(1000, unit.drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertTrue(unit.getContainer().is(ModItems.MATTER_UNIT.get()));
        IFluidHandlerItem two = new ItemStack(ModItems.MATTER_UNIT.get(), 2).getCapability(Capabilities.FluidHandler.ITEM);
        // A stack of two empty units accepts nothing.
        assertEquals(0, two.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1000), IFluidHandler.FluidAction.EXECUTE));
    }

    @Test
    void imagSeedPlantsOnFarmlandAndTheRootIsEaten() {
        ServerPlayer p = player(3120, GameType.SURVIVAL);
        BlockPos soil = new BlockPos(3120, 63, 3);
        // stone is no soil: the seed is kept
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.IMAG_SEED.get(), 3));
        // Bare stone below, so using on its top face fails and all 3 seeds stay.
        assertFalse(useOn(p, soil, Direction.UP));
        assertEquals(3, p.getMainHandItem().getCount());
        // Moisture 7 farmland becomes the soil.
        p.level().setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), 3);
        // Planting spends one seed and puts the plant one block above at stage SPROUT.
        assertTrue(useOn(p, soil, Direction.UP));
        assertEquals(2, p.getMainHandItem().getCount());
        assertTrue(p.level().getBlockState(soil.above()).is(ModBlocks.IMAG_PLANT.get()));
        assertEquals(ImagPlantBlock.Stage.SPROUT, p.level().getBlockState(soil.above()).getValue(ImagPlantBlock.STAGE));

        // a full player cannot eat; the pear is no food at all
        assertFalse(use(p, ModItems.IMAG_ROOT.get(), 2));
        assertFalse(use(p, ModItems.IMAG_PEAR.get(), 1));
        p.setGameMode(GameType.CREATIVE);
        // In creative the cooked root is eaten: use starts the action, and after 32 ticks it is
        // done.
        assertTrue(use(p, ModItems.COOKED_IMAG_ROOT.get(), 1));
        assertTrue(p.isUsingItem());
        Host.tick(32);
        assertFalse(p.isUsingItem(), "eaten after its 32 ticks");
    }
    @Test
    void inductionFactorGrantsItsCategoryAtThePortableDeveloper() {
        ServerPlayer p = player(3130, GameType.SURVIVAL);
        ResourceLocation meltdowner = ResourceLocation.fromNamespaceAndPath("bribevan", "meltdowner");
        // The portable developer gets 10000 energy so a later drop shows a cost paid from the
        // item.
        ItemStack dev = DeveloperPortableItem.withEnergy(new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), 10000);
        p.setItemInHand(InteractionHand.MAIN_HAND, dev);
        // Using it opens DeveloperMenu; its container id is kept for the packets below.
        assertTrue(ThrownItemsTest.use(p).consumesAction());
        int menu = p.containerMenu.containerId;
        assertTrue(p.containerMenu instanceof DeveloperMenu);
        // without a factor of that category nothing is developed
        p.getInventory().setItem(5, InductionFactorItem.of(ResourceLocation.fromNamespaceAndPath("bribevan", "teleporter")));
        // The start request goes out as a client packet with the menu id and meltdowner; after 200
        // ticks no category is set, since slot 5 holds only a teleporter factor.
        PacketDistributor.sendToServer(DevelopActionPayload.startCategory(menu, meltdowner));
        Host.tick(200);
        assertFalse(AbilityData.get(p).hasCategory());

        // Two meltdowner factors in slot 6; success uses exactly one, as the counts below check.
        ItemStack factors = InductionFactorItem.of(meltdowner);
        factors.setCount(2);
        p.getInventory().setItem(6, factors);
        PacketDistributor.sendToServer(DevelopActionPayload.startCategory(menu, meltdowner));
        Host.tick(200);
        assertEquals(meltdowner, AbilityData.get(p).getCategory().orElse(null));
        assertEquals(1, p.getInventory().getItem(6).getCount());
        assertEquals(1, p.getInventory().getItem(5).getCount(), "the other category's factor stays");
        assertTrue(DeveloperPortableItem.getEnergy(p.getMainHandItem()) < 10000, "paid from the item");
        // the client draws each category's factor with its own texture
        var property = net.minecraft.client.renderer.item.ItemProperties.getProperty(ModItems.INDUCTION_FACTOR.get(),
                ResourceLocation.fromNamespaceAndPath("bribevan", "factor_category"));
        // unclampedCall reads factor_category: 2 for the meltdowner factor and 0 for a factor with
        // no category data.
        assertEquals(2, property.unclampedCall(factors, null, null, 0));
        assertEquals(0, property.unclampedCall(new ItemStack(ModItems.INDUCTION_FACTOR.get()), null, null, 0));
    }
}
