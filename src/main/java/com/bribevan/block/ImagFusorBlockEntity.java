package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.crafting.ImagFusorRecipe;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModRecipes;

import java.util.Optional;
import java.util.function.Consumer;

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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Imag Fusor: a 5-slot inventory (input, output, phase-liquid container
 * in/out and a battery slot), a {@link #TANK_CAPACITY}-mB phase-liquid tank and
 * an energy buffer. Each tick it works on the {@link ImagFusorRecipe} matching
 * the input slot; when the recipe time is reached it consumes one input and the
 * recipe's {@link ImagFusorRecipe#liquid()} from the tank. It only progresses
 * while the result fits in the output slot, so a full machine just pauses.
 *
 * <p>Implements {@link MenuProvider} so the block can open its GUI. The
 * {@link #getFluidHandler} capability is fill-only: automation can pour
 * phase liquid in but cannot pull it back out.
 */
public class ImagFusorBlockEntity extends BlockEntity implements MenuProvider {

    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    /** Phase-liquid container slot; its liquid is poured into the tank. */
    public static final int SLOT_UNIT_IN = 2;
    /** Energy item slot; discharged into the machine's buffer. */
    public static final int SLOT_BATTERY = 3;
    /** Receives the containers left over after draining {@link #SLOT_UNIT_IN}. */
    public static final int SLOT_UNIT_OUT = 4;
    public static final int SLOT_COUNT = 5;

    /** Internal tank capacity in mB. */
    public static final int TANK_CAPACITY = 8000;
    /** Internal energy buffer. */
    public static final int ENERGY_CAPACITY = 2_000;
    /**
     * Energy accepted into the buffer per receive call. The capacity is 2,000.
     */
    public static final int ENERGY_MAX_RECEIVE = 50;

    /** {@link ContainerData} slot indices synced to the client GUI; energy uses two slots. */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_MAX_PROGRESS = 1;
    public static final int DATA_TANK = 2;
    public static final int DATA_NEEDED = 3;
    public static final int DATA_ENERGY = 4;
    /**
     * Six entries because the energy value is split across indices 4 and 5 by
     * ContainerDataInts.part.
     */
    public static final int DATA_COUNT = 6;

    /**
     * Does nothing until it is assigned.
     */
    public static Consumer<ImagFusorBlockEntity> clientTickHook = be -> {};

    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // level can be null before the block entity is attached to a level. In that case any
            // stack is accepted into the input slot.
            return isValidForSlot(level, slot, stack);
        }

        @Override protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * The tank only accepts phase liquid.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override protected void onContentsChanged() {
            setChanged();
        }
    };

    private final ModEnergyStorage energy =
            ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /** Fill-only handler: automation can feed the tank but can't pull from it. */
    private final IFluidHandler fillOnlyTank = new FillOnlyFluidHandler(tank);

    private int progress;
    private int maxProgress;
    private int needed;

    /** Values shown by the Imag Fusor GUI. */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_TANK -> tank.getFluidAmount();
                case DATA_NEEDED -> needed;
                // index - DATA_ENERGY selects part 0 or part 1 of the energy value.
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        // Writes are ignored; every value is read live from the machine's fields.
        @Override public void set(int index, int value) {}

        @Override public int getCount() {
            return DATA_COUNT;
        }
    };

    public ImagFusorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMAG_FUSOR.get(), pos, state);
    }

    // ---- Static helpers ----

    public static boolean isPhaseLiquid(FluidStack stack) {
        return stack.getFluid().isSame(ModFluids.PHASE_LIQUID.get());
    }

    public static boolean isPhaseContainer(ItemStack stack) {
        // Any fluid container currently holding phase liquid.
        return FluidUtil.getFluidContained(stack)
                .map(ImagFusorBlockEntity::isPhaseLiquid)
                .orElse(false);
    }

    public static boolean isValidForSlot(@Nullable Level level, int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_INPUT -> level == null || findRecipe(level, stack).isPresent();
            case SLOT_UNIT_IN -> isPhaseContainer(stack);
            // Output slots reject all inserts through the handler. The machine fills them itself
            // through insertInternal.
            case SLOT_OUTPUT, SLOT_UNIT_OUT -> false; // never input
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            default -> false;
        };
    }

    public static Optional<RecipeHolder<ImagFusorRecipe>> findRecipe(Level level, ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return level.getRecipeManager().getRecipeFor(
                ModRecipes.IMAG_FUSOR.get(), new SingleRecipeInput(stack), level);
    }

    // ---- Ticking ----

    public static void serverTick(Level level, BlockPos pos, BlockState state, ImagFusorBlockEntity be) {
        // Order matters. Liquid poured in and energy discharged this tick are both available to
        // process() in the same tick.
        be.drainContainer();       // pull liquid into tank first
        // No per-tick cap is passed from here.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);
        boolean processing = be.process();

        boolean wasWorking = state.getValue(ImagFusorBlock.WORKING);
        // The block state is written only when WORKING flips, not on every tick.
        if (wasWorking != processing) {
            level.setBlock(pos, state.setValue(ImagFusorBlock.WORKING, processing), Block.UPDATE_ALL);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ImagFusorBlockEntity be) {
        clientTickHook.accept(be);
    }

    /** Drain phase liquid from the container in {@link #SLOT_UNIT_IN} into the tank. */
    private void drainContainer() {
        ItemStack stack = items.getStackInSlot(SLOT_UNIT_IN);
        if (stack.isEmpty() || tank.getSpace() <= 0) return;

        // A one-item copy is emptied in simulation first. Nothing changes unless the emptied
        // container will fit in SLOT_UNIT_OUT.
        ItemStack single = stack.copyWithCount(1);
        FluidActionResult empty = FluidUtil.tryEmptyContainer(single, tank, tank.getSpace(), null, false);
        if (!empty.isSuccess() || !fits(SLOT_UNIT_OUT, empty.getResult())) return;

        FluidActionResult drained = FluidUtil.tryEmptyContainer(single, tank, tank.getSpace(), null, true);
        if (!drained.isSuccess()) return;

        // The stack is set back into the slot so onContentsChanged fires and the block entity is
        // marked changed.
        stack.shrink(1);
        items.setStackInSlot(SLOT_UNIT_IN, stack);
        // An empty result, such as a container used up by draining, inserts nothing.
        insertInternal(SLOT_UNIT_OUT, drained.getResult());
    }

    /**
     * One fuse-step. Returns whether the machine was actually doing something
     * (used to update the {@link ImagFusorBlock#WORKING} block state).
     */
    private boolean process() {
        ItemStack input = items.getStackInSlot(SLOT_INPUT);
        Optional<RecipeHolder<ImagFusorRecipe>> recipeHolder = findRecipe(level, input);
        if (recipeHolder.isEmpty()) {
            reset();
            return false;
        }

        ImagFusorRecipe recipe = recipeHolder.get().value();
        // needed and maxProgress are refreshed for the GUI even on ticks where no progress is
        // made.
        this.needed = recipe.liquid();
        this.maxProgress = recipe.time();

        ItemStack result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
        // Too little liquid or no room for the result drops progress to 0, so a stalled craft
        // starts over.
        if (tank.getFluidAmount() < recipe.liquid() || !fits(SLOT_OUTPUT, result)) {
            progress = 0;
            return false;
        }

        // Energy is only charged when the config requires it. A tick without enough energy also
        // resets progress.
        if (RailgunConfig.energyRequired() && !energy.tryConsume(recipe.energyPerTick())) {
            if (progress != 0) {
                progress = 0;
                setChanged();
            }
            return false;
        }

        // Example: with time 100, the 100th consecutive working tick finishes the craft and
        // progress returns to 0.
        progress++;
        if (progress >= recipe.time()) {
            input.shrink(1);
            items.setStackInSlot(SLOT_INPUT, input);
            // Drains exactly recipe.liquid(); the amount check above guarantees the tank holds at
            // least that much.
            tank.drain(recipe.liquid(), IFluidHandler.FluidAction.EXECUTE);
            insertInternal(SLOT_OUTPUT, result);
            progress = 0;
        }
        setChanged();
        return true;
    }

    private void reset() {
        if (progress != 0) setChanged();
        progress = 0;
        maxProgress = 0;
        needed = 0;
    }

    private boolean fits(int slot, ItemStack stack) {
        if (stack.isEmpty()) return true;
        ItemStack here = items.getStackInSlot(slot);
        if (here.isEmpty()) return true;
        // Requires the same item and components, and a combined count within both the stack limit
        // and the slot limit. 60 in the slot plus a result of 5, with a limit of 64, does not fit.
        return ItemStack.isSameItemSameComponents(here, stack)
                && here.getCount() + stack.getCount() <= Math.min(here.getMaxStackSize(), items.getSlotLimit(slot));
    }

    private void insertInternal(int slot, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack here = items.getStackInSlot(slot);
        if (here.isEmpty()) {
            // A copy is stored, so the slot never shares an instance with the caller's stack.
            items.setStackInSlot(slot, stack.copy());
        } else {
            here.grow(stack.getCount());
            items.setStackInSlot(slot, here);
        }
    }

    // ---- Accessors for GUI / capabilities ----

    public ItemStackHandler getItems() { return items; }
    public FluidTank getTank() { return tank; }
    public ModEnergyStorage getEnergy() { return energy; }
    public ContainerData getData() { return data; }
    public boolean isWorking() { return getBlockState().getValue(ImagFusorBlock.WORKING); }

    /**
     * side is ignored; every face gets the same fill-only handler.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) { return fillOnlyTank; }

    /** Item I/O depends on the side: input from the top, output from below, containers through the sides. */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        // A new view is created on every call. Each view shares the same underlying items.
        return new SidedItemHandler(items, side);
    }

    /** Drops all stacks into the world when the block is broken. */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Stacks are dropped without clearing the slots.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    // ---- NBT ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        // Only progress is saved. maxProgress and needed are recomputed from the recipe on the
        // next server tick.
        tag.putInt("Progress", progress);
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        progress = tag.getInt("Progress");
        energy.load(tag, "Energy", registries);
    }

    // ---- MenuProvider ----

    @Override public Component getDisplayName() {
        return Component.translatable("container.bribevan.imag_fusor");
    }

    @Nullable @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ImagFusorMenu(containerId, inventory, this);
    }

    /** Wraps the tank so external fluid inserts work but extracts always return {@link FluidStack#EMPTY}. */
    public record FillOnlyFluidHandler(FluidTank tank) implements IFluidHandler {

        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { return this.tank.getFluidInTank(tank); }
        @Override public int getTankCapacity(int tank) { return this.tank.getTankCapacity(tank); }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return this.tank.isFluidValid(tank, stack); }
        @Override public int fill(FluidStack resource, FluidAction action) { return tank.fill(resource, action); }
        /**
         * Both drain overloads return nothing, so the tank can never be emptied through this
         * handler.
         */
        @Override public FluidStack drain(FluidStack resource, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    }

    /** Per-side item-handler view: enforces input/output direction policy. */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {
        /**
         * With a side given, the top face feeds the recipe input, the bottom face accepts nothing,
         * and side faces take phase containers.
         */
        private boolean canInsert(int slot) {
            if (side == null) {
                // No side given: accept the input and container-in slots, never the outputs.
                return slot == SLOT_INPUT || slot == SLOT_UNIT_IN;
            }
            return switch (side) {
                case UP -> slot == SLOT_INPUT; // top face = recipe input
                case DOWN -> false; // bottom face = extraction only
                default -> slot == SLOT_UNIT_IN; // side faces = phase-container input
            };
        }

        /**
         * The bottom face extracts products, side faces extract emptied containers, and the top
         * face extracts nothing.
         */
        private boolean canExtract(int slot) {
            if (side == null) {
                return slot == SLOT_OUTPUT || slot == SLOT_UNIT_OUT;
            }
            return switch (side) {
                case UP -> false;
                case DOWN -> slot == SLOT_OUTPUT;
                default -> slot == SLOT_UNIT_OUT;
            };
        }

        @Override public int getSlots() { return items.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the stack unchanged means none of it was accepted.
            if (!canInsert(slot)) return stack;
            return items.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A disallowed extraction returns EMPTY, meaning nothing was taken.
            if (!canExtract(slot)) return ItemStack.EMPTY;
            return items.extractItem(slot, amount, simulate);
        }
        @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // An item must pass both this face's policy and the slot's own validity check.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
