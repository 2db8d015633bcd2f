/*
 * Turns Imag Pears into Phase Liquid and fills empty fluid containers from the resulting tank,
 * with all work done on the server tick. Each server tick first pulls energy from the battery
 * slot, then advances the squeeze cycle, then tries to fill one container, and finally copies
 * whether squeezing progressed into the block's WORKING state. The item handler, tank and energy
 * storage each call setChanged when they change, and progress and pearCount are saved alongside
 * them. Pipes see only a drain-only fluid view and a side-filtered item view, while the menu reads
 * progress, tank amount and energy through the read-only ContainerData.
 */
package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Imag Squeezer Block Entity. Squeezes 6 Imag Pears into 1000 mB of Phase
 * Liquid (sum = 1000 exactly). Also fills empty fluid containers with Phase
 * Liquid from its tank.
 */
public class ImagSqueezerBlockEntity extends BlockEntity implements MenuProvider
{
    /**
     * Slot indices into the item handler; the menu adds its machine slots in this same order, so
     * these also equal the menu slot indices 0 to 3.
     */
    public static final int SLOT_PEAR = 0;
    public static final int SLOT_UNIT_IN = 1;
    public static final int SLOT_UNIT_OUT = 2;
    public static final int SLOT_BATTERY = 3;
    public static final int SLOT_COUNT = 4;

    /**
     * A unit is PEARS_PER_UNIT pears yielding MB_PER_UNIT mB in total; at TICKS_PER_PEAR ticks per
     * pear a full unit takes 240 working ticks and, when energy is required, 5 × 240 = 1200 FE.
     */
    public static final int PEARS_PER_UNIT = 6;
    public static final int MB_PER_UNIT = 1000;
    public static final int TANK_CAPACITY = 4000;
    public static final int TICKS_PER_PEAR = 40;
    public static final int ENERGY_PER_TICK = 5;
    /**
     * Energy internal buffer.
     */
    public static final int ENERGY_CAPACITY = 2000;
    /**
     * Max FE/t externally accepted.
     */
    public static final int ENERGY_MAX_RECEIVE = 50;

    /**
     * DATA_ENERGY and the index after it both carry parts of the energy value, so DATA_COUNT must
     * stay at DATA_ENERGY + 2.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_TANK = 1;
    public static final int DATA_ENERGY = 2;
    public static final int DATA_COUNT = 4; // 2 int slots per 32-bit energy

    /**
     * Validation goes through isValidForSlot, which rejects the output slot, so only direct
     * setStackInSlot calls (as in fillUnit) put items there; setStackInSlot does not consult
     * isItemValid.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT)
    {
        @Override
        public boolean isItemValid(int slot, ItemStack stack)
        {
            return isValidForSlot(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot)
        {
            // Marks the block entity dirty so the changed slot is written on the next save.
            setChanged();
        }
    };

    /**
     * Accepts only fluids that ImagFusorBlockEntity.isPhaseLiquid approves; squeeze fills it
     * internally, while outside code reaches it through drainOnlyTank.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid)
    {
        @Override
        protected void onContentsChanged()
        {
            setChanged();
        }
    };

    /**
     * Accepts at most ENERGY_MAX_RECEIVE per insert into a 2000 buffer, with setChanged passed as
     * the storage's callback.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(
        ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /**
     * Output-only fluid view handed out to pipes — exposing the real (fill-
     * capable) tank would let fluid be injected into the machine, violating
     * drain-only.
     */
    private final IFluidHandler drainOnlyTank = new DrainOnlyFluidHandler(tank);

    /**
     * progress counts ticks into the current pear and is reset to 0 on reaching TICKS_PER_PEAR;
     * pearCount is the position 0 to 5 of the next pear within the current unit and selects its mB
     * share through mbForPear.
     */
    private int progress;
    private int pearCount;

    private final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            return switch (index)
            {
                case DATA_PROGRESS -> progress;
                case DATA_TANK -> tank.getFluidAmount();
                // Energy is split into two entries with ContainerDataInts.part, part 0 at
                // DATA_ENERGY and part 1 at DATA_ENERGY + 1; the menu joins them again with
                // ContainerDataInts.get.
                case DATA_ENERGY, DATA_ENERGY + 1 ->
                    ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value)
        {
            // Read-only
        }

        @Override
        public int getCount()
        {
            return DATA_COUNT;
        }
    };

    public ImagSqueezerBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.IMAG_SQUEEZER.get(), pos, state);
    }

    /**
     * A container belongs in the input slot when it has the Phase Liquid
     * capability (so the squeezer can fill it) but is not itself a Phase Liquid
     * Container — otherwise the input slot would eat already-filled containers.
     */
    public static boolean isEmptyContainer(ItemStack stack)
    {
        // Plain buckets and Phase Liquid containers are rejected by item checks before any
        // capability lookup.
        if (stack.isEmpty() || stack.is(Items.BUCKET) || ImagFusorBlockEntity.isPhaseContainer(stack))
        {
            return false;
        }
        // The capability is read from a one-item copy, so a stacked input is probed as the single
        // container fillUnit would fill and the real stack is left as is; the first tank must be
        // empty and accept a 1 mB Phase Liquid probe.
        IFluidHandlerItem handler = stack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        return handler != null && handler.getTanks() > 0
            && handler.getFluidInTank(0).isEmpty()
            && handler.isFluidValid(0, new FluidStack(ModFluids.PHASE_LIQUID.get(), 1));
    }

    /**
     * Slot gate shared with the menu's client-side item handler so both use one
     * source of truth.
     */
    public static boolean isValidForSlot(int slot, ItemStack stack)
    {
        // The output slot and any unknown index fall to default and reject every item.
        return switch (slot)
        {
            case SLOT_PEAR -> stack.is(ModItems.IMAG_PEAR.get());
            case SLOT_UNIT_IN -> isEmptyContainer(stack);
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            default -> false; // Output slot
        };
    }

    /**
     * Even mB split so a full unit is exactly 1000 with no remainder lost.
     */
    public static int mbForPear(int pearIndex)
    {
        // Each pear gets the difference of two floored running totals, giving 166, 167, 167, 166,
        // 167, 167 for pearIndex 0 to 5; e.g. pearIndex 1 gives 2000/6 - 1000/6 = 333 - 166 = 167,
        // and the six shares add up to 1000 only while pearIndex stays in 0..5.
        return MB_PER_UNIT * (pearIndex + 1) / PEARS_PER_UNIT - MB_PER_UNIT * pearIndex / PEARS_PER_UNIT;
    }

    /**
     * The order discharge, squeeze, fill means a pear finished this tick has already added its
     * fluid when fillUnit checks the tank; the Integer.MAX_VALUE limit leaves the discharge amount
     * to BatterySlot and the storage.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ImagSqueezerBlockEntity be)
    {
        // Batteries work regardless of available input.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        boolean working = be.squeeze();
        be.fillUnit();

        // setBlock runs only when WORKING actually flips, so a steadily running or idle machine
        // causes no block update each tick; a tick stalled for energy counts as not working.
        if (state.getValue(ImagSqueezerBlock.WORKING) != working)
        {
            level.setBlock(pos, state.setValue(ImagSqueezerBlock.WORKING, working), Block.UPDATE_ALL);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ImagSqueezerBlockEntity be)
    {

    }

    /**
     * Advances the squeeze recipe. Consumes input and emits output after every
     * 40t cycle, not per tick — so items and fluid are never partially gone.
     */
    private boolean squeeze()
    {
        ItemStack pears = items.getStackInSlot(SLOT_PEAR);
        // The yield is computed before the space check so the cycle waits until the tank has room
        // for this particular pear's 166 or 167 mB, and a fill is never cut short.
        int yield = mbForPear(pearCount);
        if (pears.isEmpty() || tank.getSpace() < yield)
        {
            // Missing pears or a full tank discard partial progress, so the next pear starts again
            // from 0.
            if (progress != 0)
            {
                progress = 0;
                setChanged();
            }
            return false;
        }
        // An energy shortfall returns without touching progress, so the cycle pauses and resumes
        // where it stopped; with energyRequired off, ticks cost nothing.
        if (RailgunConfig.energyRequired() && !energy.tryConsume(ENERGY_PER_TICK))
        {
            return false;
        }

        progress++;
        // Example: the 40th working tick brings progress to 40, consumes one pear, adds
        // mbForPear(pearCount) mB and advances pearCount, wrapping from 5 to 0 after a full 1000
        // mB unit.
        if (progress >= TICKS_PER_PEAR)
        {
            pears.shrink(1);
            items.setStackInSlot(SLOT_PEAR, pears);
            tank.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), yield), IFluidHandler.FluidAction.EXECUTE);
            pearCount = (pearCount + 1) % PEARS_PER_UNIT;
            progress = 0;
        }
        // Runs on every working tick because progress is saved state.
        setChanged();
        return true;
    }

    /**
     * Fills one empty container from the input slot with tank contents and
     * moves it to the output slot.
     */
    private void fillUnit()
    {
        ItemStack empty = items.getStackInSlot(SLOT_UNIT_IN);
        if (empty.isEmpty() || tank.isEmpty())
        {
            return;
        }
        // A single-item copy ensures only one container from the input stack is filled per tick.
        ItemStack one = empty.copyWithCount(1);
        // The simulated fill leaves the tank untouched, so nothing is drained when the filled item
        // would not fit the output slot; the real fill then repeats the same arguments.
        FluidActionResult simulated = FluidUtil.tryFillContainer(one, tank, Integer.MAX_VALUE, null, false);
        if (!simulated.isSuccess() || !fitsOut(simulated.getResult()))
        {
            return;
        }
        FluidActionResult result = FluidUtil.tryFillContainer(one, tank, Integer.MAX_VALUE, null, true);
        if (!result.isSuccess())
        {
            return;
        }
        // One container leaves the input only after the real fill succeeded.
        empty.shrink(1);
        items.setStackInSlot(SLOT_UNIT_IN, empty);
        ItemStack out = result.getResult();
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        // An empty output slot takes a copy of the result; otherwise fitsOut has already confirmed
        // the same item with enough room, so the count is grown.
        if (current.isEmpty())
        {
            items.setStackInSlot(SLOT_UNIT_OUT, out.copy());
        } else
        {
            current.grow(out.getCount());
            items.setStackInSlot(SLOT_UNIT_OUT, current);
        }
    }

    private boolean fitsOut(ItemStack stack)
    {
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        // && binds tighter than ||, so this means empty, or same item and components with a
        // combined count within both the item's max stack size and the slot limit; e.g. with both
        // limits at 16, 15 stored accepts one more and 16 refuses.
        return current.isEmpty() || ItemStack.isSameItemSameComponents(current, stack)
            && current.getCount() + stack.getCount() <= Math.min(current.getMaxStackSize(), items.getSlotLimit(SLOT_UNIT_OUT));
    }

    public ItemStackHandler getItems()
    {
        return items;
    }

    public FluidTank getTank()
    {
        return tank;
    }

    public ModEnergyStorage getEnergy()
    {
        return energy;
    }

    public ContainerData getData()
    {
        return data;
    }

    public int getPearCount()
    {
        return pearCount;
    }

    /**
     * Every side, including null, gets the same drain-only view.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side)
    {
        return drainOnlyTank;
    }

    public IItemHandler getItemHandler(@Nullable Direction side)
    {
        // Each call builds a new filter around the live handler, so moves through it change the
        // machine's slots directly.
        return new SidedItemHandler(items, side);
    }

    public void dropContents(Level level, BlockPos pos)
    {
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Progress", progress);
        tag.putInt("PearCount", pearCount);
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        progress = tag.getInt("Progress");
        // floorMod maps any stored int into 0..5, e.g. 7 becomes 1 and -1 becomes 5, keeping
        // mbForPear inside one unit.
        pearCount = Math.floorMod(tag.getInt("PearCount"), PEARS_PER_UNIT); // Clamp corrupt saves
        energy.load(tag, "Energy", registries);
    }

    @Override
    public Component getDisplayName()
    {
        return Component.translatable("container.bribevan.imag_squeezer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player)
    {
        // The server constructor binds the menu to this entity's live item handler and
        // ContainerData.
        return new ImagSqueezerMenu(containerId, inventory, this);
    }

    /**
     * Read-and-drain view of a tank; fills are always rejected.
     */
    record DrainOnlyFluidHandler(FluidTank tank) implements IFluidHandler
    {
        @Override
        public int getTanks()
        {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank)
        {
            return this.tank.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank)
        {
            return this.tank.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack)
        {
            return false; // All pipe fills no-op against a drain-only view
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action)
        {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action)
        {
            // Drains reach the real tank, so pipes can pull Phase Liquid while every fill above is
            // refused.
            return tank.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action)
        {
            return tank.drain(maxDrain, action);
        }
    }

    /**
     * Directional item access: pears/units in from the sides or top, the filled
     * unit out from the bottom, and never the battery slot — otherwise any pipe
     * feeding pears could also strip the battery.
     */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler
    {
        private boolean canInsert(int slot)
        {
            // Insertion works from any side but DOWN, including a null side, and only into the
            // pear and container input slots; the wrapped handler's isItemValid still checks each
            // stack.
            return side != Direction.DOWN && (slot == SLOT_PEAR || slot == SLOT_UNIT_IN);
        }

        private boolean canExtract(int slot)
        {
            // Extraction works only from below or a null side, and only from the filled-container
            // slot.
            return (side == null || side == Direction.DOWN) && slot == SLOT_UNIT_OUT;
        }

        @Override
        public int getSlots()
        {
            return items.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot)
        {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate)
        {
            return canInsert(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate)
        {
            return canExtract(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot)
        {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack)
        {
            // Reports an item as valid only where insertItem would also accept it, so callers that
            // ask first get a consistent answer.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
