/*
 * Tests phase liquid, the imag plant and the medium and large imag containers through the Rig
 * helper. Right-clicks go through the server game mode, the plant gets random ticks both from the
 * host and by hand, and blocks are broken with their drops collected. The checks cover where
 * liquid goes and how much, growth stages, and tank contents carried through breaking and
 * re-placing.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.block.ImagPlantBlock;
import com.bribevan.imagcontainer.ImagContainerBlockEntity;
import com.bribevan.imagcontainer.ImagContainerItem;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.imagcontainer.LargeImagContainerBlockEntity;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** P2 phase liquid, P3 imag plant, P9 imag containers (medium, large). */
class FluidsAndPlantTest {

    /** P2: a filled matter unit pours a source where the player looks; an empty one takes it back; on stone it takes nothing;
     *  a survival player's bucket cannot take it. */
    @Test
    void matterUnitsPlaceAndCollectPhaseLiquid() {
        Rig r = new Rig(8200, 0);
        BlockPos liquid = r.at(0, 0, 0);
        // Pitch 90 makes the player look straight down at the stone floor under the spot, so
        // pouring aims at the spot itself.
        r.player.moveTo(liquid.getX() + 0.5, liquid.getY() + 1.5, liquid.getZ() + 0.5, 0, 90);
        r.hold(new ItemStack(ModItems.MATTER_UNIT.get()));
        // An empty unit finds no liquid on stone and stays an empty unit.
        r.player.gameMode.useItem(r.player, r.level, r.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(r.player.getMainHandItem().is(ModItems.MATTER_UNIT.get()), "nothing to collect on stone");
        r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        r.player.gameMode.useItem(r.player, r.level, r.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(r.player.getMainHandItem().is(ModItems.MATTER_UNIT.get()));
        assertTrue(r.level.getFluidState(liquid).isSource() && r.level.getFluidState(liquid).getType() == ModFluids.PHASE_LIQUID.get());
        // The empty unit the pour left in the hand takes the source back, which fills the unit and
        // leaves air.
        r.player.gameMode.useItem(r.player, r.level, r.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(r.player.getMainHandItem().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        assertTrue(r.level.getBlockState(liquid).isAir());

        // a survival player's empty bucket is refused by the source, which stays; water still fills it
        r.level.setBlockAndUpdate(liquid, ModBlocks.PHASE_LIQUID.get().defaultBlockState());
        // The source is placed straight into the world. The bucket's refused use leaves it in the
        // hand, so the same bucket is then used on water.
        r.hold(new ItemStack(Items.BUCKET));
        r.player.gameMode.useItem(r.player, r.level, r.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(r.player.getMainHandItem().is(Items.BUCKET));
        assertTrue(r.level.getFluidState(liquid).isSource());
        r.level.setBlockAndUpdate(liquid, Blocks.WATER.defaultBlockState());
        r.player.gameMode.useItem(r.player, r.level, r.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(r.player.getMainHandItem().is(Items.WATER_BUCKET));
        assertTrue(r.level.getBlockState(liquid).isAir());
    }

    /** P3: a seed takes only on farmland; in the dark it grows in 35 random ticks, in light it stays; a right-click harvests. */
    @Test
    void imagPlantGrowsInTheDarkAndIsHarvested() {
        Rig r = new Rig(8220, 0);
        // Three spots two blocks apart. Dark and lit get moist farmland, the third gets dirt, and
        // stone three blocks above dark shades it while leaving room for a two-block plant.
        BlockPos dark = r.at(0, 0, 0), lit = r.at(2, 0, 0), dirt = r.at(-2, 0, 0);
        var farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
        r.level.setBlockAndUpdate(dark.below(), farmland);
        r.level.setBlockAndUpdate(lit.below(), farmland);
        r.level.setBlockAndUpdate(dirt.below(), Blocks.DIRT.defaultBlockState());
        r.level.setBlockAndUpdate(dark.above(3), Blocks.STONE.defaultBlockState());
        for (BlockPos p : new BlockPos[]{dark, lit, dirt}) r.place(ModItems.IMAG_SEED.get(), p);
        assertTrue(r.level.getBlockState(dirt).isAir(), "no plant on dirt");
        // the host's random ticks alone raise the seed in the dark
        for (int i = 0; i < 20_000 && r.level.getBlockState(dark).getValue(ImagPlantBlock.PROGRESS) == 0; i++) Host.tick(1);
        assertTrue(r.level.getBlockState(dark).getValue(ImagPlantBlock.PROGRESS) > 0);
        // more random ticks, given by hand
        for (int i = 0; i < 35; i++) {
            for (BlockPos p : new BlockPos[]{dark, lit}) r.level.getBlockState(p).randomTick(r.level, p, r.level.getRandom());
        }
        assertEquals(ImagPlantBlock.Stage.SPROUT, r.level.getBlockState(lit).getValue(ImagPlantBlock.STAGE));
        var top = r.level.getBlockState(dark.above());
        assertEquals(ImagPlantBlock.Stage.MATURE, top.getValue(ImagPlantBlock.STAGE));
        assertEquals(DoubleBlockHalf.UPPER, top.getValue(ImagPlantBlock.HALF));
        // A right-click on the upper half drops 1 to 3 pears around the lower half and sets it
        // DRYING. Nine more random ticks make it DRY.
        r.use(dark.above());
        int pears = Rig.count(r.drops(dark), ModItems.IMAG_PEAR.get());
        assertTrue(pears >= 1 && pears <= 3, "pears " + pears);
        assertEquals(ImagPlantBlock.Stage.DRYING, r.level.getBlockState(dark).getValue(ImagPlantBlock.STAGE));
        for (int i = 0; i < 9; i++) r.level.getBlockState(dark).randomTick(r.level, dark, r.level.getRandom());
        assertEquals(ImagPlantBlock.Stage.DRY, r.level.getBlockState(dark).getValue(ImagPlantBlock.STAGE));
        // Breaking the upper half clears the lower one as well. It yields exactly one seed and at
        // least one root.
        var drops = r.breakBlock(dark.above());
        assertTrue(r.level.getBlockState(dark).isAir());
        assertEquals(1, Rig.count(drops, ModItems.IMAG_SEED.get()));
        assertTrue(Rig.count(drops, ModItems.IMAG_ROOT.get()) >= 1);
    }

    /** P9: units pour into and take from either half of the medium tank; water is refused; the broken tank keeps its liquid. */
    @Test
    void mediumContainerHoldsLiquidThroughBreaking() {
        Rig r = new Rig(8240, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ImagContainerRegistry.ITEM.get(), pos);
        var be = (ImagContainerBlockEntity) r.level.getBlockEntity(pos);
        r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 3));
        // Pouring into the lower half and then the upper half fills both into one 2000 mB tank,
        // leaving one unit in the hand.
        r.use(pos);
        r.use(pos.above());
        assertEquals(2000, be.getTank().getFluidAmount());
        assertEquals(1, r.player.getMainHandItem().getCount());
        r.hold(new ItemStack(ModItems.MATTER_UNIT.get()));
        // An empty unit on the upper half draws 1000 back, which leaves 1000 in the tank.
        r.use(pos.above());
        assertTrue(r.player.getMainHandItem().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        r.hold(new ItemStack(Items.WATER_BUCKET));
        // A water bucket is refused. The tank stays at 1000 and the bucket stays full.
        r.use(pos);
        assertEquals(1000, be.getTank().getFluidAmount());
        assertTrue(r.player.getMainHandItem().is(Items.WATER_BUCKET));
        // Breaking the upper half gives a single item carrying 1000. Placing it again restores a
        // tank holding 1000.
        var drops = r.breakBlock(pos.above());
        assertEquals(1, drops.size());
        assertTrue(r.level.getBlockState(pos).isAir());
        assertEquals(1000, ImagContainerItem.storedAmount(drops.get(0)));
        r.place(drops.get(0), pos);
        assertEquals(1000, ((ImagContainerBlockEntity) r.level.getBlockEntity(pos)).getTank().getFluidAmount());
        // Taken away by other means than a player, the upper half still gives the tank back.
        r.level.destroyBlock(pos.above(), true);
        assertEquals(List.of(1000), r.drops(pos).stream().map(ImagContainerItem::storedAmount).toList());
    }

    /** P9: the large tank takes twelve blocks, refuses a blocked spot, and drops as one item with its liquid. */
    @Test
    void largeContainerIsOneTankOfTwelveBlocks() {
        Rig r = new Rig(8260, 0);
        BlockPos pos = r.at(0, 0, 0);
        // Stone just above the spot blocks the large tank, so placing it there sets down none of
        // its blocks.
        r.level.setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        r.place(ImagContainerRegistry.LARGE_ITEM.get(), pos);
        assertEquals(0, parts(r));
        r.level.removeBlock(pos.above(), false);
        r.place(ImagContainerRegistry.LARGE_ITEM.get(), pos);
        // With the spot clear, one placement fills twelve positions with the large block.
        assertEquals(12, parts(r));
        r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2));
        // One unit poured at the bottom and one two blocks up go into the same tank, 2000 in all.
        r.use(pos);
        r.use(pos.above(2));
        var drops = r.breakBlock(pos.above());
        assertEquals(0, parts(r));
        assertEquals(1, drops.size());
        assertEquals(2000, ImagContainerItem.storedAmount(drops.get(0)));
        r.place(drops.get(0), pos);
        // Adds up the tank amount of every large tank block entity in the search box. The total
        // must be 2000 after re-placing, so the contents exist once however they are spread over
        // the parts.
        int liquid = 0;
        for (BlockPos p : BlockPos.betweenClosed(r.at(-3, 0, -3), r.at(3, 4, 3)))
            if (r.level.getBlockEntity(p) instanceof LargeImagContainerBlockEntity be) liquid += be.getTank().getFluidAmount();
        assertEquals(2000, liquid);
        // A non-player destroy of a part also removes every part and drops one item with 2000.
        r.level.destroyBlock(pos.above(2), true);
        assertEquals(0, parts(r));
        assertEquals(List.of(2000), r.drops(pos).stream().map(ImagContainerItem::storedAmount).toList());
    }

    /**
     * Counts large tank blocks in a 7 by 5 by 7 box around the rig origin, x and z from -3 to 3
     * and y from 0 to 4, which is 245 positions.
     */
    private static int parts(Rig r) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(r.at(-3, 0, -3), r.at(3, 4, 3)))
            if (r.level.getBlockState(p).is(ImagContainerRegistry.LARGE_BLOCK.get())) n++;
        return n;
    }
}
