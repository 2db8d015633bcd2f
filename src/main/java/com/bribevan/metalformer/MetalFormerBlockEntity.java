/*
 * Block entity for a machine that turns an input stack into an output stack, using a recipe looked
 * up from the input item and the selected mode and paying energy on each tick. Each server tick
 * first drains the battery slot into storage, then advances the work, then updates the block's
 * WORKING state when it changes. The item handler, energy and a five-value ContainerData
 * (progress, duration, mode ordinal, and energy split into two ints) are shared with
 * MetalFormerMenu, which reads the data and calls setMode. Automation receives side-restricted
 * wrappers over the same item handler.
 */
package com.bribevan.metalformer;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

/**
 * Server state for the Metal Former: a one-in/one-out recipe machine whose recipe
 * is selected by the current {@link MetalFormerMode}.
 */
public class MetalFormerBlockEntity extends BlockEntity implements MenuProvider {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    public static final int SLOT_BATTERY = 2;
    public static final int SLOT_COUNT = 3;

    public static final int ENERGY_CAPACITY = 3_000;
    public static final int ENERGY_MAX_RECEIVE = 50;

    /**
     * Index of the first of the two data values that hold stored energy; DATA_COUNT covers
     * progress, duration, mode and those two.
     */
    public static final int DATA_ENERGY = 3;
    public static final int DATA_COUNT = 5;

    /**
     * Only the battery slot filters items. Every change marks the block entity dirty so that it is
     * saved.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot != SLOT_BATTERY || BatterySlot.isEnergyItem(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * Exposes only the input slot and refuses extraction, so automation can fill it but never pull
     * from it.
     */
    private final IItemHandler inputSide = new RangedWrapper(items, SLOT_INPUT, SLOT_INPUT + 1) {
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }
    };
    /**
     * Exposes only the output slot and refuses insertion by handing the whole stack back.
     */
    private final IItemHandler outputSide = new RangedWrapper(items, SLOT_OUTPUT, SLOT_OUTPUT + 1) {
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }
    };
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    private MetalFormerMode mode = MetalFormerMode.PLATE;
    private int progress;
    /**
     * Starts at 60 and is overwritten from the recipe time on every tick that finds a recipe. It
     * is not saved.
     */
    private int maxProgress = 60;

    /**
     * Energy goes out at indices 3 and 4 as two parts from ContainerDataInts.part. set ignores
     * those indices, so they cannot be written through the menu.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> maxProgress;
                case 2 -> mode.ordinal();
                case 3, 4 -> ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> progress = value;
                case 1 -> maxProgress = value;
                // byId turns any out-of-range ordinal into PLATE.
                case 2 -> mode = MetalFormerMode.byId(value);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public MetalFormerBlockEntity(BlockPos pos, BlockState state) {
        super(MetalFormerRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public ContainerData getData() {
        return data;
    }

    public MetalFormerMode getMode() {
        return mode;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * A real change discards partial progress, so work begun under one recipe never finishes under
     * another. Setting the same mode does nothing.
     */
    public void setMode(MetalFormerMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            progress = 0;
            setChanged();
        }
    }

    /**
     * Item access for automation: the bottom side only allows extracting the output,
     * other sides only allow inserting the input; no side gives full access.
     */
    public @Nullable IItemHandler getItemHandler(@Nullable Direction side) {
        // A null side gets the unrestricted handler. DOWN gets the output-only wrapper, and every
        // other direction gets the input-only one.
        if (side == null) {
            return items;
        }
        return side == Direction.DOWN ? outputSide : inputSide;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MetalFormerBlockEntity be) {
        // Passes Integer.MAX_VALUE as the limit, so this call adds no cap of its own on discharge.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);
        boolean working = be.tickWork(level);
        // The block state is written only when WORKING flips, which avoids a block update on every
        // tick.
        if (state.getValue(MetalFormerBlock.WORKING) != working) {
            level.setBlock(pos, state.setValue(MetalFormerBlock.WORKING, working), Block.UPDATE_ALL);
        }
    }

    private boolean tickWork(Level level) {
        // The recipe is looked up again each tick, so changing the input or the mode takes effect
        // at once.
        Optional<MetalFormerRecipes.Operation> op =
                MetalFormerRecipes.find(level, mode, items.getStackInSlot(SLOT_INPUT));
        // A missing recipe, or no room for the whole result, resets progress; setChanged runs only
        // when progress actually changes.
        if (op.isEmpty() || !canOutput(op.get().result())) {
            if (progress != 0) {
                progress = 0;
                setChanged();
            }
            return false;
        }

        MetalFormerRecipes.Operation operation = op.get();
        maxProgress = operation.time();
        // When energy is required, a tick that cannot pay its share resets all progress rather
        // than pausing it.
        if (RailgunConfig.energyRequired()
                && !energy.tryConsume(energyForTick(operation.energy(), operation.time(), progress))) {
            if (progress != 0) {
                progress = 0;
                setChanged();
            }
            return false;
        }

        // For a 60-tick recipe, the sixtieth working tick brings progress to 60. That tick
        // consumes inputCount items and inserts a copy of the result; canOutput confirmed room
        // earlier in the same tick.
        progress++;
        if (progress >= maxProgress) {
            progress = 0;
            items.extractItem(SLOT_INPUT, operation.inputCount(), false);
            items.insertItem(SLOT_OUTPUT, operation.result().copy(), false);
        }
        setChanged();
        return true;
    }

    /**
     * Returns the energy share for one tick. Deterministic splitting keeps large
     * recipe energies exact, including when they are not divisible by time.
     */
    public static int energyForTick(int total, int time, int tick) {
        // A non-positive time yields zero energy instead of dividing by zero.
        if (time <= 0) {
            return 0;
        }
        // Tick n pays floor(total*(n+1)/time) minus floor(total*n/time), so the shares for ticks 0
        // to time-1 add up exactly to total. For total 100 and time 3, the ticks pay 33, 33 and
        // 34. Long arithmetic keeps the products from overflowing int.
        return (int) ((long) total * (tick + 1) / time - (long) total * tick / time);
    }

    private boolean canOutput(ItemStack result) {
        // Simulates inserting a copy; this passes only if the whole result would be accepted, and
        // the real result stack is never touched.
        return items.insertItem(SLOT_OUTPUT, result.copy(), true).isEmpty();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", items.serializeNBT(registries));
        // The mode is stored by its serialized name rather than its ordinal, and loading matches
        // it by name.
        tag.putString("mode", mode.getSerializedName());
        tag.putInt("progress", progress);
        energy.save(tag, "energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("items")) {
            items.deserializeNBT(registries, tag.getCompound("items"));
        }
        // A name that matches no mode leaves the mode as it was.
        String name = tag.getString("mode");
        for (MetalFormerMode m : MetalFormerMode.values()) {
            if (m.getSerializedName().equals(name)) {
                mode = m;
            }
        }
        // maxProgress is not read back here; the next tick that finds a recipe sets it again.
        progress = tag.getInt("progress");
        energy.load(tag, "energy", registries);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.bribevan.metal_former");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MetalFormerMenu(containerId, inventory, this);
    }
}
