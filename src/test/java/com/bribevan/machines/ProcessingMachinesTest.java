/*
 * Drives five processing machines the way a player does. Each test places the machine on its own
 * stone floor, opens it with use, shift-clicks stacks in from inventory slot 9, and sets a cat
 * engine on the north side. It then advances the host with Host.tick and reads the block entity's
 * slots and tank. Breaking the block at the end checks what falls as items nearby. The foundry and
 * the tube also fill the block above them; breaking that upper block must remove the whole machine
 * and drop its item.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagFusorMenu;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.block.ImagSqueezerMenu;
import com.bribevan.foundry.SmeltingFoundryBlockEntity;
import com.bribevan.foundry.SmeltingFoundryMenu;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.imagtube.ImagTubeBlockEntity;
import com.bribevan.imagtube.ImagTubeMenu;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerMenu;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.metalformer.client.MetalFormerScreen;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** P4 squeezer, P5 fusor, P6 metal former, P7 smelting foundry, P8 imag tube, each fed by a cat engine. */
class ProcessingMachinesTest {

    /** P4: six pears make 1000 mB, which fills the empty unit; nothing moves before there is energy. */
    @Test
    void squeezerPressesPearsIntoAUnit() {
        Rig r = new Rig(8100, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ModItems.IMAG_SQUEEZER.get(), pos);
        // use syncs the client and returns the server-side open menu, so the type check also
        // proves the right block answered.
        assertInstanceOf(ImagSqueezerMenu.class, r.use(pos));
        r.shiftIn(new ItemStack(ModItems.IMAG_PEAR.get(), 6));
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT.get()));
        var be = (ImagSqueezerBlockEntity) r.level.getBlockEntity(pos);
        Host.tick(45);
        // Without an engine, 45 ticks pass and all six pears stay.
        assertEquals(6, be.getItems().getStackInSlot(ImagSqueezerBlockEntity.SLOT_PEAR).getCount(), "no energy, no press");
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        Host.tick(45);
        // Once the engine is placed, 45 ticks press one pear into 166 mB, one sixth of 1000 mB in
        // whole millibuckets.
        assertEquals(5, be.getItems().getStackInSlot(ImagSqueezerBlockEntity.SLOT_PEAR).getCount());
        assertEquals(166, be.getTank().getFluidAmount());
        // After 205 more ticks the filled unit sits in the unit-out slot and the tank is back to
        // 0.
        Host.tick(205);
        assertTrue(be.getItems().getStackInSlot(ImagSqueezerBlockEntity.SLOT_UNIT_OUT).is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        assertEquals(0, be.getTank().getFluidAmount());
        // The filled unit drops exactly once when the squeezer is broken.
        assertEquals(1, Rig.count(r.breakBlock(pos), ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
    }

    /** P5: a low crystal and 3000 mB from three units fuse into a normal crystal in 120 ticks; 2000 mB is not enough. */
    @Test
    void fusorFusesACrystal() {
        Rig r = new Rig(8120, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ModItems.IMAG_FUSOR.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(ImagFusorMenu.class, r.use(pos));
        r.shiftIn(new ItemStack(ModItems.CRYSTAL_LOW.get(), 2));
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2));
        var be = (ImagFusorBlockEntity) r.level.getBlockEntity(pos);
        // After 130 ticks both units are emptied into the tank (2000 mB), and no crystal is made.
        Host.tick(130);
        assertTrue(be.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_OUTPUT).isEmpty(), "2000 mB is too little");
        assertEquals(2000, be.getTank().getFluidAmount());
        // A third unit raises the tank to 3000 mB. After 60 ticks the output is still empty; 62
        // more ticks finish the 120-tick fusion.
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        Host.tick(60);
        assertTrue(be.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_OUTPUT).isEmpty());
        Host.tick(62);
        assertTrue(be.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_OUTPUT).is(ModItems.CRYSTAL_NORMAL.get()));
        // One of the two low crystals is used, all 3000 mB is spent, and the three emptied units
        // collect in the unit-out slot.
        assertEquals(1, be.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_INPUT).getCount());
        assertEquals(0, be.getTank().getFluidAmount());
        assertEquals(3, be.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_UNIT_OUT).getCount());
        var drops = r.breakBlock(pos);
        // The drops hold the new crystal, the one unused low crystal and the three empty units.
        assertEquals(1, Rig.count(drops, ModItems.CRYSTAL_NORMAL.get()));
        assertEquals(1, Rig.count(drops, ModItems.CRYSTAL_LOW.get()));
        assertEquals(3, Rig.count(drops, ModItems.MATTER_UNIT.get()));
    }

    /** P6: a wafer has no plate recipe; the screen's mode button turns to incise, which cuts it into four pieces. */
    @Test
    void metalFormerModeButtonPicksTheRecipe() {
        Rig r = new Rig(8140, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(MetalFormerRegistry.METAL_FORMER_ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(MetalFormerMenu.class, r.use(pos));
        // Opening the menu on the server also opens the matching screen on the client, through the
        // sync inside use.
        assertInstanceOf(MetalFormerScreen.class, Host.get().mc.screen);
        var be = (MetalFormerBlockEntity) r.level.getBlockEntity(pos);
        // A new former starts in PLATE mode.
        assertEquals(MetalFormerMode.PLATE, be.getMode());
        r.shiftIn(new ItemStack(ModItems.WAFER.get(), 2));
        Host.tick(40);
        // With two wafers in PLATE mode, 40 ticks give no output.
        assertTrue(be.getItems().getStackInSlot(MetalFormerBlockEntity.SLOT_OUTPUT).isEmpty(), "no plate recipe for a wafer");
        // The button id goes through the client's game mode, as a screen click does; the
        // server-side mode changes to INCISE.
        r.button(MetalFormerMenu.BUTTON_NEXT);
        assertEquals(MetalFormerMode.INCISE, be.getMode());
        Host.tick(200);
        ItemStack out = be.getItems().getStackInSlot(MetalFormerBlockEntity.SLOT_OUTPUT);
        // In 200 ticks both wafers are incised at four pieces each: 2 × 4 = 8.
        assertTrue(out.is(ModItems.IMAG_SILICON_PIECE.get()) && out.getCount() == 8, out.toString());
        assertEquals(8, Rig.count(r.breakBlock(pos), ModItems.IMAG_SILICON_PIECE.get()));
    }

    /** P7: the foundry builds itself 2x2 and smelts raw metal and ore into ingots; logs are refused. */
    @Test
    void foundrySmeltsOres() {
        Rig r = new Rig(8160, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(SmeltingFoundryRegistry.ITEM.get(), pos);
        // Placing the one foundry item also puts a PART block above it.
        assertTrue(r.level.getBlockState(pos.above()).is(SmeltingFoundryRegistry.PART.get()));
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(SmeltingFoundryMenu.class, r.use(pos));
        // Logs, two raw metal and one ore go in, in that order, each by shift-click.
        r.shiftIn(new ItemStack(Items.OAK_LOG, 4));
        r.shiftIn(new ItemStack(ModItems.RAW_CONSTRAINT_METAL.get(), 2));
        r.shiftIn(new ItemStack(ModItems.CONSTRAINT_METAL.get()));
        var be = (SmeltingFoundryBlockEntity) r.level.getBlockEntity(pos);
        Host.tick(300);
        // Ingots may land in any slot, so every slot is scanned; no slot may hold a log. 2 raw + 1
        // ore gives 3 ingots.
        int ingots = 0;
        for (int i = 0; i < SmeltingFoundryBlockEntity.SLOT_COUNT; i++) {
            ItemStack s = be.getItems().getStackInSlot(i);
            assertTrue(!s.is(Items.OAK_LOG));
            if (s.is(ModItems.CONSTRAINT_INGOT.get())) ingots += s.getCount();
        }
        assertEquals(3, ingots);
        // Breaking the upper PART block drops one foundry item and the three ingots, and clears
        // the lower block too.
        var drops = r.breakBlock(pos.above());
        assertEquals(1, Rig.count(drops, SmeltingFoundryRegistry.ITEM.get()));
        assertEquals(3, Rig.count(drops, ModItems.CONSTRAINT_INGOT.get()));
        assertTrue(r.level.getBlockState(pos).isAir());
    }

    /** P8: four iron ingots and 500 mB turn into gold; the fifth ingot waits for more. */
    @Test
    void tubeTransmutesIronIntoGold() {
        Rig r = new Rig(8180, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ImagTubeRegistry.ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(ImagTubeMenu.class, r.use(pos));
        // Dirt, five iron ingots and one filled unit are shift-clicked in, in that order.
        r.shiftIn(new ItemStack(Items.DIRT, 3));
        r.shiftIn(new ItemStack(Items.IRON_INGOT, 5));
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        var be = (ImagTubeBlockEntity) r.level.getBlockEntity(pos);
        // After 130 ticks one gold ingot is out. One iron is left (5 − 4), and 500 of the unit's
        // 1000 mB remain; the state reports NEED_MORE.
        Host.tick(130);
        assertTrue(be.getItems().getStackInSlot(ImagTubeBlockEntity.SLOT_OUTPUT).is(Items.GOLD_INGOT));
        assertEquals(1, be.getItems().getStackInSlot(ImagTubeBlockEntity.SLOT_INPUT).getCount());
        assertEquals(500, be.getTank().getFluidAmount());
        assertEquals(ImagTubeBlockEntity.State.NEED_MORE, be.getState());
        // The open tube screen draws some text in a frame.
        assertTrue(Rig.screenText().length() > 0);
        // As with the foundry, breaking the upper block drops one tube item and the gold, and
        // clears the lower block.
        var drops = r.breakBlock(pos.above());
        assertEquals(1, Rig.count(drops, ImagTubeRegistry.ITEM.get()));
        assertEquals(1, Rig.count(drops, Items.GOLD_INGOT));
        assertTrue(r.level.getBlockState(pos).isAir());
    }
}
