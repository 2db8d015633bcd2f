/*
 * Runs the food cloner, item repairer and auto breeder, each on its own stone floor with a cat
 * engine on the north side. Each test feeds the machine by shift-click, advances the host with
 * Host.tick, and then checks the machine's slots and tank, or the cows it feeds. Invalid items are
 * offered first, so each test also shows the machine refusing them. The cow helper spawns cows at
 * positions relative to the rig's origin.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederMenu;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.foodcloner.FoodClonerBlockEntity;
import com.bribevan.foodcloner.FoodClonerMenu;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.registry.ModItems;
import com.bribevan.repairer.ItemRepairerBlockEntity;
import com.bribevan.repairer.ItemRepairerMenu;
import com.bribevan.repairer.ItemRepairerRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** P16 auto breeder, P17 food cloner, P19 item repairer; each fed by a cat engine. */
class ServiceMachinesTest {

    /** P17: one bread sample is copied for 96 mB in 72 ticks; stone is no sample; the sample stays. */
    @Test
    void foodClonerCopiesBread() {
        Rig r = new Rig(8300, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(FoodClonerRegistry.ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(FoodClonerMenu.class, r.use(pos));
        // Stone is offered first, then three bread; the sample slot ends up holding just one
        // bread.
        r.shiftIn(new ItemStack(Items.STONE));
        r.shiftIn(new ItemStack(Items.BREAD, 3));
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        var be = (FoodClonerBlockEntity) r.level.getBlockEntity(pos);
        assertEquals(1, be.getItems().getStackInSlot(FoodClonerBlockEntity.SLOT_SAMPLE).getCount());
        // 76 ticks cover the 72-tick copy. One bread is in the first output slot, 96 mB is spent
        // (1000 − 96 = 904), and the sample is still there.
        Host.tick(76);
        assertTrue(be.getItems().getStackInSlot(FoodClonerBlockEntity.SLOT_OUTPUT_FIRST).is(Items.BREAD));
        assertEquals(1000 - 96, be.getTank().getFluidAmount());
        assertTrue(be.getItems().getStackInSlot(FoodClonerBlockEntity.SLOT_SAMPLE).is(Items.BREAD));
        var drops = r.breakBlock(pos);
        // The two bread dropped are the sample and its one copy.
        assertEquals(2, Rig.count(drops, Items.BREAD));
        assertEquals(1, Rig.count(drops, FoodClonerRegistry.ITEM.get()));
    }

    /** P19: a pickaxe damaged by 100 is mended for 100 mB; a whole one is refused. */
    @Test
    void repairerMendsAPickaxe() {
        Rig r = new Rig(8320, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ItemRepairerRegistry.ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(ItemRepairerMenu.class, r.use(pos));
        // An undamaged pickaxe goes in before the damaged one.
        r.shiftIn(new ItemStack(Items.IRON_PICKAXE));
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        pick.setDamageValue(100);
        r.shiftIn(pick);
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        var be = (ItemRepairerBlockEntity) r.level.getBlockEntity(pos);
        // At 100 ticks the damage is already below 100, so repair is partway done.
        Host.tick(100);
        assertTrue(be.getItems().getStackInSlot(ItemRepairerBlockEntity.SLOT_WORK).getDamageValue() < 100, "repairing");
        // After 130 more ticks the pickaxe sits in the first output slot with no damage. Mending
        // 100 damage cost 100 mB (1000 − 100 = 900).
        Host.tick(130);
        ItemStack out = be.getItems().getStackInSlot(ItemRepairerBlockEntity.SLOT_OUTPUT_FIRST);
        assertTrue(out.is(Items.IRON_PICKAXE) && out.getDamageValue() == 0, out.toString());
        assertEquals(900, be.getTank().getFluidAmount());
        // Slots 0 to 3 are all empty, so the whole pickaxe was never taken in.
        for (int i = 0; i < 4; i++) assertTrue(be.getItems().getStackInSlot(i).isEmpty(), "whole pickaxe refused");
        // Only the mended pickaxe drops when the repairer is broken.
        assertEquals(1, Rig.count(r.breakBlock(pos), Items.IRON_PICKAXE));
    }

    /** P16: two cows in reach each eat one wheat and fall in love; carrots feed no cow. */
    @Test
    void breederFeedsCows() {
        Rig r = new Rig(8340, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(AutoBreederRegistry.ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(AutoBreederMenu.class, r.use(pos));
        // The cows stand at (2, 1) and (−1, 2) from the origin, near the breeder.
        Cow a = cow(r, 2, 1), b = cow(r, -1, 2);
        r.shiftIn(new ItemStack(Items.CARROT, 4));
        Host.tick(5);
        // With only carrots loaded, five ticks leave both cows out of love.
        assertTrue(!a.isInLove() && !b.isInLove());
        var be = (AutoBreederBlockEntity) r.level.getBlockEntity(pos);
        r.shiftIn(new ItemStack(Items.WHEAT, 5));
        // One scan every 60 ticks.
        Host.tick(60);
        // Each cow eats one wheat: slot 1 holds 5 − 2 = 3, and the carrots in slot 0 stay at 4.
        assertTrue(a.isInLove() && b.isInLove());
        assertEquals(3, be.getItems().getStackInSlot(1).getCount());
        assertEquals(4, be.getItems().getStackInSlot(0).getCount());
    }

    /**
     * Creates a cow at the centre of the block at the origin's height, offset by dx and dz, and
     * adds it to the server level.
     */
    private static Cow cow(Rig r, int dx, int dz) {
        Cow cow = EntityType.COW.create(r.level);
        cow.moveTo(r.origin.getX() + dx + 0.5, r.origin.getY(), r.origin.getZ() + dz + 0.5);
        r.level.addFreshEntity(cow);
        return cow;
    }
}
