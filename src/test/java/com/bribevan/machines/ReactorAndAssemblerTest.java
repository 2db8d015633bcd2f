/*
 * Exercises two machines in a player's world. The category reactor spends liquid, a factor item
 * and energy to change the player's ability category and level. The precision assembler turns a
 * grid of items into an assembly piece and animates an arm on the client. The reactor is larger
 * than one block: it is placed at pos, its block entity and menu live at pos.above(), and liquid
 * is poured in by using filled units on pos.above(2). The assembler test ends by rendering the
 * client copy of its block entity twice, to check the arm's blend moves.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.assembler.AssemblyPieceData;
import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerMenu;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.client.PrecisionAssemblerRenderer;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorMenu;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** P14 category reactor, P15 precision assembler. */
class ReactorAndAssemblerTest {

    /** P14: 30 units of liquid, a teleporter factor and a full charge turn an electromaster into a level 1 teleporter. */
    @Test
    void reactorChangesTheCategory() {
        Rig r = new Rig(8400, 0);
        // Server commands first give the player the electromaster category at level 3, so a later
        // level of 1 shows the reactor reset it.
        Host.command("/bribevan category electromaster Player");
        Host.command("/bribevan level 3 Player");
        BlockPos pos = r.at(0, 0, 0);
        r.place(CategoryReactorRegistry.ITEM.get(), pos);
        // Two engines stand two blocks east and west of the reactor.
        r.place(ModItems.CAT_ENGINE.get(), pos.east(2));
        r.place(ModItems.CAT_ENGINE.get(), pos.west(2));
        // 16 and then 14 filled units are used one at a time on pos.above(2), 30 in all; the tank
        // read below shows 1000 mB each, 30000.
        for (int n : new int[]{16, 14}) {
            r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), n));
            for (int i = 0; i < n; i++) r.use(pos.above(2));
        }
        r.hold(ItemStack.EMPTY);
        // With an empty hand, use on pos.above() opens the reactor menu.
        CategoryReactorMenu menu = assertInstanceOf(CategoryReactorMenu.class, r.use(pos.above()));
        var be = (CategoryReactorBlockEntity) r.level.getBlockEntity(pos.above());
        assertEquals(30_000, be.getTank().getFluidAmount());
        r.shiftIn(InductionFactorItem.of(Teleporter.ID));
        // Activating before there is energy reports NEED_ENERGY and spends none of the liquid.
        r.button(CategoryReactorMenu.BUTTON_ACTIVATE);
        assertEquals(CategoryReactorBlockEntity.Status.NEED_ENERGY, menu.getStatus());
        assertEquals(30_000, be.getTank().getFluidAmount());
        // Two engines at 500 each, within the reactor's 1000 a tick.
        Host.tick(500);
        // After 500 powered ticks a second activation fires. The category becomes Teleporter at
        // level 1, all 30000 mB is spent, and the factor is used up.
        r.button(CategoryReactorMenu.BUTTON_ACTIVATE);
        AbilityData data = AbilityData.get(r.player);
        assertEquals(Teleporter.ID, data.getCategory().orElseThrow());
        assertEquals(1, data.getLevel());
        assertEquals(0, be.getTank().getFluidAmount());
        assertTrue(be.getFactor().isEmpty() && be.isFiring());
        // A fresh factor is shift-clicked in so the break below can check that it drops.
        r.shiftIn(InductionFactorItem.of(Teleporter.ID));
        // Breaking a corner at (-1, 0, -1) drops one reactor item and the factor, and clears
        // blocks as far as pos.above() and (1, 2, 1).
        var drops = r.breakBlock(pos.offset(-1, 0, -1));
        assertEquals(1, Rig.count(drops, CategoryReactorRegistry.ITEM.get()));
        assertEquals(1, Rig.count(drops, ModItems.INDUCTION_FACTOR.get()));
        assertTrue(r.level.getBlockState(pos.above()).isAir() && r.level.getBlockState(pos.offset(1, 2, 1)).isAir());
    }

    /** P15: an empty grid does not start; the stage-one cross of data chips round a blast furnace gives a stage-one piece. */
    @Test
    void assemblerMakesAStageOnePiece() {
        Rig r = new Rig(8420, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(PrecisionAssemblerRegistry.PRECISION_ASSEMBLER_ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        assertInstanceOf(PrecisionAssemblerMenu.class, r.use(pos));
        r.shiftIn(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        Host.tick(2);
        var be = (PrecisionAssemblerBlockEntity) r.level.getBlockEntity(pos);
        r.button(PrecisionAssemblerMenu.BUTTON_START);
        // Start with an empty grid leaves the assembler idle with no result.
        assertTrue(!be.isProcessing() && be.getItems().getStackInSlot(PrecisionAssemblerBlockEntity.SLOT_RESULT).isEmpty());
        // putOne right-clicks, laying one chip from each four-stack onto slots 1, 3, 5 and 7, with
        // the blast furnace in slot 4 between them.
        for (int slot : new int[]{1, 3, 5, 7}) r.putOne(slot, new ItemStack(ModItems.DATA_CHIP.get(), 4));
        r.putOne(4, new ItemStack(Items.BLAST_FURNACE));
        r.button(PrecisionAssemblerMenu.BUTTON_START);
        assertTrue(be.isProcessing());
        Host.tick(200);
        ItemStack piece = be.getItems().getStackInSlot(PrecisionAssemblerBlockEntity.SLOT_RESULT);
        AssemblyPieceData data = AssemblyPieceItem.data(piece);
        assertTrue(data != null && data.stage() == 1, piece.toString());
        // Start now begins processing. After 200 ticks a stage-one piece is in the result slot and
        // some of the tank's 1000 mB has been spent.
        assertTrue(be.getTank().getFluidAmount() < 1000);
        // On a long-running server an idle arm still blends back between two frames a quarter tick apart.
        var client = Host.get().mc;
        // The client game time is set to 5000000 for the two frames rendered below.
        client.level.setGameTime(5_000_000);
        var shown = (PrecisionAssemblerBlockEntity) client.level.getBlockEntity(pos);
        // The arm blend is forced to 1, then rendered at partial ticks 0 and 0.25; the second
        // frame must leave it below 1.
        shown.armBlend[0] = 1f;
        var renderer = new PrecisionAssemblerRenderer(new BlockEntityRendererProvider.Context());
        renderer.render(shown, 0f, new PoseStack(), client.renderBuffers().bufferSource(), 0, 0);
        renderer.render(shown, 0.25f, new PoseStack(), client.renderBuffers().bufferSource(), 0, 0);
        assertTrue(shown.armBlend[0] < 1f, "the arm moved");
        // Breaking the assembler drops the one piece it made.
        assertEquals(1, Rig.count(r.breakBlock(pos), PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get()));
    }
}
