/*
 * Tests the energy machines through the Rig helper, which each test builds at its own x offset.
 * Machines are placed from their items and opened with a right-click, stacks are shift-moved into
 * the open menu, the host is ticked, and blocks are broken to collect their drops. The checks
 * cover buffer and battery amounts after a known number of ticks, how energy is split between the
 * battery slot and neighbouring receivers, the side a block capability offers, screen text and
 * drops. A metal former or an item repairer placed east of the machine acts as the receiving
 * neighbour.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.block.CatEngineBlock;
import com.bribevan.block.PhaseGenBlockEntity;
import com.bribevan.block.PhaseGenMenu;
import com.bribevan.block.SolarGenBlockEntity;
import com.bribevan.block.SolarGenMenu;
import com.bribevan.block.WindGenBaseBlockEntity;
import com.bribevan.block.WindGenMainBlockEntity;
import com.bribevan.block.WindGenMainMenu;
import com.bribevan.block.WindGenRules;
import com.bribevan.client.WindGenFanRenderer;
import com.bribevan.client.screen.PhaseGenScreen;
import com.bribevan.client.screen.SolarGenScreen;
import com.bribevan.config.RailgunConfig;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.registry.ModItems;
import com.bribevan.repairer.ItemRepairerBlockEntity;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** P1 energy core, P10 solar, P11 phase, P12 wind generator, P13 cat engine. */
class EnergyMachinesTest {

    /** P11 + P1: phase liquid from a unit burns into energy, charges the battery slot and pushes to a neighbour. */
    @Test
    void phaseGeneratorBurnsChargesAndPushes() {
        Rig r = new Rig(8000, 0);
        BlockPos gen = r.at(0, 0, 0);
        // The metal former to the east is the neighbour that receives what the generator pushes.
        r.place(ModItems.PHASE_GEN.get(), gen);
        r.place(MetalFormerRegistry.METAL_FORMER_ITEM.get(), gen.east());
        // The right-click must return the server menu and also open the matching client screen.
        PhaseGenMenu menu = assertInstanceOf(PhaseGenMenu.class, r.use(gen));
        assertInstanceOf(PhaseGenScreen.class, Host.get().mc.screen);
        // A water bucket shift-moved in must not land in the unit input slot.
        r.shiftIn(new ItemStack(Items.WATER_BUCKET));
        assertTrue(menu.getSlot(PhaseGenBlockEntity.SLOT_UNIT_IN).getItem().isEmpty(), "water is no fuel");
        // Two filled matter units go in as fuel and one energy unit goes in as the battery, in
        // that order.
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2));
        r.shiftIn(new ItemStack(ModItems.ENERGY_UNIT.get()));
        Host.tick(1);
        var be = (PhaseGenBlockEntity) r.level.getBlockEntity(gen);
        var former = (MetalFormerBlockEntity) r.level.getBlockEntity(gen.east());
        // 1000 mB in, 100 burned into 50 IF: 20 to the battery, the rest pushed east.
        assertEquals(900, be.getTank().getFluidAmount());
        assertEquals(20, EnergyUnitItem.getEnergy(be.getItems().getStackInSlot(PhaseGenBlockEntity.SLOT_BATTERY)));
        // Of the 50 IF burned, 20 went to the battery, so 30 must be split between the former and
        // the generator's own buffer, with at least some already in the former.
        assertEquals(30, former.getEnergy().getEnergyStored() + be.getEnergy().getEnergyStored());
        assertTrue(former.getEnergy().getEnergyStored() > 0);
        // One unit was drained, so one empty unit sits in the output while the other is still in
        // the input.
        assertEquals(1, be.getItems().getStackInSlot(PhaseGenBlockEntity.SLOT_UNIT_OUT).getCount());
        // Asked with a null side, the block capability lets energy be taken out and refuses any
        // put in.
        var cap = r.level.getCapability(Capabilities.EnergyStorage.BLOCK, gen, null);
        assertTrue(cap.canExtract() && !cap.canReceive());
        Host.tick(1);
        // The second tick burns a further 100 from the 900, and the screen text must show 800.
        assertTrue(Rig.screenText().contains("800"), Rig.screenText());
        // Breaking the generator gives back the block, the battery unit and both matter units. A
        // matter unit may come back filled or empty, so the two kinds are counted together.
        var drops = r.breakBlock(gen);
        assertEquals(1, Rig.count(drops, ModItems.PHASE_GEN.get()));
        assertEquals(1, Rig.count(drops, ModItems.ENERGY_UNIT.get()));
        assertEquals(2, Rig.count(drops, ModItems.MATTER_UNIT.get()) + Rig.count(drops, ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
    }

    /** P10: sunlight on an open sky gives 3 IF a tick; a roof stops it; the screen shows the status. */
    @Test
    void solarProducesInDaylightOnly() {
        Rig r = new Rig(8020, 0);
        BlockPos pos = r.at(0, 0, 0);
        // The day time is saved and set to 1000, which is daylight. The finally block puts it back
        // even when an assert fails, so later tests do not see a changed time.
        long time = r.level.getDayTime();
        r.level.setDayTime(1000);
        try {
            r.place(ModItems.SOLAR_GEN.get(), pos);
            assertInstanceOf(SolarGenMenu.class, r.use(pos));
            assertInstanceOf(SolarGenScreen.class, Host.get().mc.screen);
            var be = (SolarGenBlockEntity) r.level.getBlockEntity(pos);
            // Ten daylight ticks at 3 IF each give exactly 30.
            Host.tick(10);
            assertEquals(SolarGenBlockEntity.Status.DAY, be.getStatus());
            assertEquals(30, be.getEnergy().getEnergyStored());
            assertTrue(Rig.screenText().contains("30"), Rig.screenText());
            // A stone block above blocks the sky. Over the next 5 ticks the status turns to
            // BLOCKED and the buffer stays at 30.
            r.level.setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
            Host.tick(5);
            assertEquals(SolarGenBlockEntity.Status.BLOCKED, be.getStatus());
            assertEquals(30, be.getEnergy().getEnergyStored());
            assertEquals(1, Rig.count(r.breakBlock(pos), ModItems.SOLAR_GEN.get()));
        } finally {
            r.level.setDayTime(time);
        }
    }

    /** P12: base, eight pillars and a head with one fan make a column that produces by its height. */
    @Test
    void windGeneratorBuiltByHandProduces() {
        Rig r = new Rig(8040, 0);
        BlockPos base = r.at(0, 0, 0);
        r.place(ModItems.WINDGEN_BASE.get(), base);
        // Eight pillars fill base+2 through base+9, so the head at base+10 sits directly on the
        // last pillar.
        for (int i = 0; i < 8; i++) r.place(ModItems.WINDGEN_PILLAR.get(), base.above(2 + i));
        BlockPos head = base.above(10);
        r.place(ModItems.WINDGEN_MAIN.get(), head);
        // The player moves below and two blocks south of the head, so the right-click reaches it.
        r.player.moveTo(head.getX() + 0.5, head.getY() - 1, head.getZ() + 2.5);
        assertInstanceOf(WindGenMainMenu.class, r.use(head));
        // Two fans are offered but the head takes only one. The other is expected back in
        // inventory slot 9, the first slot after the hotbar.
        r.shiftIn(new ItemStack(ModItems.WINDGEN_FAN.get(), 2));
        assertEquals(1, r.player.getInventory().getItem(9).getCount(), "one fan only");
        var be = (WindGenBaseBlockEntity) r.level.getBlockEntity(base);
        Host.tick(20);
        assertEquals(WindGenRules.Status.WORKING, be.getStatus());
        // The expected rate is computed from the head's y and the configured multiplier. Stored
        // energy is an integer, so 20 ticks of it is compared within 1.0.
        double rate = WindGenRules.outputPerTick(head.getY(), RailgunConfig.generatorMultiplier());
        assertEquals(rate, be.getOutputPerTick(), 1e-9);
        assertEquals(20 * rate, be.getEnergy().getEnergyStored(), 1.0);
        // On a long-running server the fan still turns between two frames a quarter tick apart.
        var client = Host.get().mc;
        // At 5,000,000 a float can only step by 0.5, so a quarter-tick partial added to the game
        // time as a float would vanish. Two renders at partial ticks 0 and 0.25 must still leave a
        // positive spin angle.
        client.level.setGameTime(5_000_000);
        var fan = (WindGenMainBlockEntity) client.level.getBlockEntity(head);
        var renderer = new WindGenFanRenderer(new BlockEntityRendererProvider.Context());
        renderer.render(fan, 0f, new PoseStack(), client.renderBuffers().bufferSource(), 0, 0);
        renderer.render(fan, 0.25f, new PoseStack(), client.renderBuffers().bufferSource(), 0, 0);
        assertTrue(fan.spinAngle > 0, "the fan turned");
        // Breaking a pillar breaks the column; breaking the head drops it with its fan.
        r.breakBlock(base.above(5));
        Host.tick(1);
        assertFalse(be.getStatus() == WindGenRules.Status.WORKING);
        var drops = r.breakBlock(head);
        assertEquals(1, Rig.count(drops, ModItems.WINDGEN_FAN.get()));
        assertEquals(1, Rig.count(drops, ModItems.WINDGEN_MAIN.get()));
        // The head and the block north of it must both be cleared.
        assertTrue(r.level.getBlockState(head).isAir() && r.level.getBlockState(head.north()).isAir());
    }

    /** P12: the battery slot and the neighbours share the base's 300 a tick. */
    @Test
    void windGeneratorSharesItsOutputBetweenBatteryAndNeighbours() {
        Rig r = new Rig(8080, 0);
        BlockPos base = r.at(0, 0, 0);
        r.place(ModItems.WINDGEN_BASE.get(), base);
        r.place(ItemRepairerRegistry.ITEM.get(), base.east());
        var be = (WindGenBaseBlockEntity) r.level.getBlockEntity(base);
        // No pillars or head are placed, so this column produces nothing. The test only watches
        // 5000 stored IF being shared out.
        be.getEnergy().setEnergy(5000);
        be.getItems().setStackInSlot(WindGenBaseBlockEntity.SLOT_BATTERY, new ItemStack(ModItems.ENERGY_UNIT_MEGA.get()));
        Host.tick(1);
        var repairer = (ItemRepairerBlockEntity) r.level.getBlockEntity(base.east());
        // In one tick the battery gets 80 and the repairer 220, which adds up to the 300 limit, so
        // the buffer drops from 5000 to 4700.
        assertEquals(80, EnergyUnitItem.getEnergy(be.getItems().getStackInSlot(WindGenBaseBlockEntity.SLOT_BATTERY)));
        assertEquals(220, repairer.getEnergy().getEnergyStored());
        assertEquals(4700, be.getEnergy().getEnergyStored());
    }

    /** P13: the cat engine pushes 500 a tick to a neighbour; a right-click turns it off. */
    @Test
    void catEnginePushesAndToggles() {
        Rig r = new Rig(8060, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ModItems.CAT_ENGINE.get(), pos);
        r.place(MetalFormerRegistry.METAL_FORMER_ITEM.get(), pos.east());
        var former = (MetalFormerBlockEntity) r.level.getBlockEntity(pos.east());
        Host.tick(1);
        // After one tick the former has some energy. That amount is the baseline that must not
        // change while the engine is off.
        int one = former.getEnergy().getEnergyStored();
        assertTrue(one > 0);
        // The right-click turns ENABLED off. Over the next 2 ticks nothing reaches the former, and
        // the block offers no energy capability at all.
        r.use(pos);
        assertFalse(r.level.getBlockState(pos).getValue(CatEngineBlock.ENABLED));
        Host.tick(2);
        assertEquals(one, former.getEnergy().getEnergyStored());
        assertEquals(null, r.level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null));
        r.use(pos);
        assertTrue(r.level.getBlockState(pos).getValue(CatEngineBlock.ENABLED));
        Host.tick(1);
        // Once it is on again, one tick later asking the capability for 1000 yields only 500.
        assertEquals(500, r.level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).extractEnergy(1000, false));
    }
}
