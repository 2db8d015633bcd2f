/*
 * Checks, through the same block capabilities a neighbouring hopper, pipe or cable would query,
 * which faces of the squeezer and fusor take or give items, liquid and energy. It also checks that
 * a fusor's energy, tank and slots are rebuilt from its saved tag. Each test builds its own Rig at
 * an x twenty blocks from the others, so the 13-block stone floors never meet. Most probes pass
 * true to simulate, so the machine is left as it was; the few executed calls change state that the
 * later asserts rely on.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import org.junit.jupiter.api.Test;

/** The faces hoppers, pipes and cables see on the machines, and a machine kept through saving. */
class MachineRulesTest {

    /** Inputs from the top, units from the sides, outputs only from below; liquid only one way. */
    @Test
    void pipesAndHoppersUseTheRightFaces() {
        Rig r = new Rig(8600, 0);
        BlockPos sq = r.at(-2, 0, 0), fu = r.at(2, 0, 0);
        r.place(ModItems.IMAG_SQUEEZER.get(), sq);
        r.place(ModItems.IMAG_FUSOR.get(), fu);
        var top = r.level.getCapability(Capabilities.ItemHandler.BLOCK, sq, Direction.UP);
        var side = r.level.getCapability(Capabilities.ItemHandler.BLOCK, sq, Direction.EAST);
        var bottom = r.level.getCapability(Capabilities.ItemHandler.BLOCK, sq, Direction.DOWN);
        // The pear is inserted for real (false), so it stays in the squeezer's input slot; dirt is
        // only simulated and comes back whole.
        assertTrue(top.insertItem(0, new ItemStack(ModItems.IMAG_PEAR.get()), false).isEmpty());
        assertFalse(top.insertItem(0, new ItemStack(Items.DIRT), true).isEmpty());
        // Both refusals are simulated: the side will not take a filled unit in slot 1, and the
        // bottom will not take a pear.
        assertFalse(side.insertItem(1, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()), true).isEmpty());
        assertFalse(bottom.insertItem(0, new ItemStack(ModItems.IMAG_PEAR.get()), true).isEmpty());
        ((ImagSqueezerBlockEntity) r.level.getBlockEntity(sq)).getItems()
                .setStackInSlot(ImagSqueezerBlockEntity.SLOT_UNIT_OUT, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        // The filled unit is set straight into the output slot. The side cannot pull it out; the
        // bottom extract executes and empties the slot.
        assertTrue(side.extractItem(ImagSqueezerBlockEntity.SLOT_UNIT_OUT, 1, true).isEmpty());
        assertTrue(bottom.extractItem(ImagSqueezerBlockEntity.SLOT_UNIT_OUT, 1, false).is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));

        var sqFluid = r.level.getCapability(Capabilities.FluidHandler.BLOCK, sq, Direction.NORTH);
        // The squeezer's tank, reached from the north face, takes 0 of 1000 mB.
        assertEquals(0, sqFluid.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1000), FluidAction.EXECUTE), "drain only");
        var fuFluid = r.level.getCapability(Capabilities.FluidHandler.BLOCK, fu, Direction.NORTH);
        // The fusor takes only phase liquid: water gives 0, and of a 10000 mB offer only 8000 fits
        // in the empty tank.
        assertEquals(0, fuFluid.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE));
        assertEquals(8000, fuFluid.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 10_000), FluidAction.EXECUTE));
        assertTrue(fuFluid.drain(1000, FluidAction.EXECUTE).isEmpty(), "fill only");
        var fuTop = r.level.getCapability(Capabilities.ItemHandler.BLOCK, fu, Direction.UP);
        // Both top inserts are refused in simulation, dirt in the input slot and a filled unit in
        // the unit-in slot.
        assertFalse(fuTop.insertItem(ImagFusorBlockEntity.SLOT_INPUT, new ItemStack(Items.DIRT), true).isEmpty(), "no recipe");
        assertFalse(fuTop.insertItem(ImagFusorBlockEntity.SLOT_UNIT_IN, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()), true).isEmpty());

        var energy = r.level.getCapability(Capabilities.EnergyStorage.BLOCK, fu, Direction.UP);
        assertTrue(energy.canReceive() && !energy.canExtract());
        // An offer of 10000 takes exactly ENERGY_MAX_RECEIVE, the most one call accepts.
        assertEquals(ImagFusorBlockEntity.ENERGY_MAX_RECEIVE, energy.receiveEnergy(10_000, false));
    }

    /** A machine's energy, tank and slots come back from its saved data. */
    @Test
    void machineStateSurvivesSaving() {
        Rig r = new Rig(8620, 0);
        BlockPos pos = r.at(0, 0, 0);
        r.place(ModItems.IMAG_FUSOR.get(), pos);
        var be = (ImagFusorBlockEntity) r.level.getBlockEntity(pos);
        // Energy, tank and input slot get distinct values (1234, 2500, 3), so each value read back
        // can be matched to its source.
        be.getEnergy().setEnergy(1234);
        be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 2500), FluidAction.EXECUTE);
        be.getItems().setStackInSlot(ImagFusorBlockEntity.SLOT_INPUT, new ItemStack(ModItems.CRYSTAL_LOW.get(), 3));
        var tag = be.saveWithFullMetadata(r.level.registryAccess());
        // The copy is built from position and state only and is never placed in a level, so the
        // three values can come only from the tag loaded next.
        var copy = new ImagFusorBlockEntity(pos, be.getBlockState());
        copy.loadWithComponents(tag, r.level.registryAccess());
        assertEquals(1234, copy.getEnergy().getEnergyStored());
        assertEquals(2500, copy.getTank().getFluidAmount());
        assertEquals(3, copy.getItems().getStackInSlot(ImagFusorBlockEntity.SLOT_INPUT).getCount());
    }
}
