package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.EnergyPush;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The base of the wind generator column.
 *
 * <p>Holds the energy buffer and a battery slot. It scans the pillars above itself up to the
 * {@link WindGenMainBlock} controller, takes its status and height from that controller, and
 * accumulates the output for that height in its {@link ModEnergyStorage}, which it pushes to
 * neighbouring blocks and into the battery slot.
 */
public class WindGenBaseBlockEntity extends BlockEntity implements MenuProvider {

    public static final int SLOT_BATTERY = 0;

    /** Container data slot layout. */
    public static final int DATA_STATUS = 0;
    public static final int DATA_PILLARS = 1;
    public static final int DATA_HEIGHT = 2;
    /**
     * The output and the stored energy each take two slots, split by ContainerDataInts.part: 3–4
     * and 5–6. So DATA_COUNT is 7, and any new slot must go after index 6.
     */
    public static final int DATA_OUTPUT = 3;
    public static final int DATA_ENERGY = 5;
    public static final int DATA_COUNT = 7;

    /** {@code mainY} sentinel meaning "no controller found". */
    public static final int NO_HEIGHT = -32768;

    /**
     * setChanged is passed in so that every change to the buffer marks this block entity for
     * saving.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.provider(20_000, 300, this::setChanged);

    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only stacks that BatterySlot.isEnergyItem accepts can go into the slot.
            return BatterySlot.isEnergyItem(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    private WindGenRules.Status status = WindGenRules.Status.INCOMPLETE;
    private int pillars;
    /** Y of the connected {@code windgen_main}, or {@link #NO_HEIGHT}. */
    private int mainY = NO_HEIGHT;
    /**
     * Starts at 0, so the first server tick runs refresh at once.
     */
    private int checkTimer;
    /**
     * The fraction of output still under one whole unit. It is saved, so a fraction is not lost
     * across a reload.
     */
    private double carry;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            int perTick = WindGenRules.toCenti(getOutputPerTick());
            int stored = energy.getEnergyStored();
            return switch (index) {
                case DATA_STATUS -> status.ordinal();
                case DATA_PILLARS -> pillars;
                case DATA_HEIGHT -> mainY;
                // index - DATA_OUTPUT is 0 or 1 and picks which half of the split value to return.
                case DATA_OUTPUT, DATA_OUTPUT + 1 -> ContainerDataInts.part(perTick, index - DATA_OUTPUT);
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(stored, index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only: synced from the server.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public WindGenBaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WINDGEN_BASE.get(), pos, state);
    }

    // =========================================================================
    // Ticking
    // =========================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, WindGenBaseBlockEntity be) {
        // Decrement first. From 0 the first tick goes to -1 and refreshes; after that, 10 counts
        // down to 0, so a refresh runs every 10 ticks.
        if (--be.checkTimer <= 0) {
            be.checkTimer = 10;
            be.refresh();
        }
        // Runs after refresh so a status change found this tick takes effect on the same tick.
        be.generate();
        // The battery slot is charged before the neighbours, so it gets first share of the 300 per
        // tick.
        int before = be.energy.getEnergyStored();
        BatterySlot.chargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, 300);
        int budget = 300 - (before - be.energy.getEnergyStored());
        // Push to the neighbours of this block, then of the block above, within one shared budget.
        int pushed = EnergyPush.toNeighbors(level, pos, be.energy, budget);
        // The second push gets only what the first left. If 120 went out around pos, at most 180
        // goes out around the block above.
        EnergyPush.toNeighbors(level, pos.above(), be.energy, budget - pushed);
    }

    /**
     * Re-scans the pillar column above this block. When it ends in a controller with a block
     * entity, that controller is refreshed and its status and height are adopted.
     */
    public void refresh() {
        // level is null until the block entity is added to a level.
        if (level == null) return;

        // The column starts two blocks above this one.
        BlockPos mainPos = worldPosition.above(2);
        WindGenRules.Scan scan = WindGenRules.scan(
                offset -> partAbove(level, mainPos.above(offset)));

        pillars = scan.pillars();

        WindGenRules.Status next = scan.status();
        int newMainY = NO_HEIGHT;

        // The controller sits right after the pillars. With 3 pillars that is mainPos.above(3),
        // five blocks above this one.
        if (scan.complete()
                && level.getBlockEntity(mainPos.above(scan.pillars())) instanceof WindGenMainBlockEntity main) {
            // The main re-checks its own fan and area, and its result becomes ours.
            main.refresh();
            newMainY = main.getBlockPos().getY();
            next = main.getStatus();
        } else if (scan.complete()) {
            // The column ends in a controller without a block entity.
            next = WindGenRules.Status.INCOMPLETE;
        }

        // Only a change marks the block entity dirty. pillars, status and mainY are not saved;
        // they are rebuilt by the first tick's refresh after a load.
        if (next != status || newMainY != mainY) {
            status = next;
            mainY = newMainY;
            setChanged();
        }

        BlockState state = getBlockState();
        boolean complete = status.structureComplete();
        // The is() check guards getValue, which throws on a state without COMPLETE. The state is
        // written only when it differs, and UPDATE_CLIENTS sends it to clients without notifying
        // neighbours.
        if (state.is(ModBlocks.WINDGEN_BASE.get()) && state.getValue(WindGenBaseBlock.COMPLETE) != complete) {
            level.setBlock(worldPosition, state.setValue(WindGenBaseBlock.COMPLETE, complete), Block.UPDATE_CLIENTS);
        }
    }

    /** Classifies the block at {@code pos} for the column scan. */
    private static WindGenRules.Part partAbove(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.WINDGEN_PILLAR.get())) return WindGenRules.Part.PILLAR;
        // Only the controller part ends the column; front and back parts count as OTHER.
        if (state.is(ModBlocks.WINDGEN_MAIN.get()) && WindGenMainBlock.isController(state)) {
            return WindGenRules.Part.END;
        }
        return WindGenRules.Part.OTHER;
    }

    private void generate() {
        double amount = getOutputPerTick();
        // While the buffer is full, carry does not grow.
        if (amount <= 0 || energy.getSpace() <= 0) return;
        carry += amount;
        // At 2.5 per tick, the first tick adds 2 and keeps 0.5. The second reaches 3.0, adds 3 and
        // keeps 0.
        int whole = (int) carry;
        if (whole > 0) {
            carry -= whole;
            energy.addEnergy(whole, false);
        }
    }

    /** Output per tick for the controller's height, scaled by config. {@code 0} unless connected and working. */
    public double getOutputPerTick() {
        // Without a connected controller there is no height to compute output from.
        if (status != WindGenRules.Status.WORKING || mainY == NO_HEIGHT) return 0;
        return WindGenRules.outputPerTick(mainY, RailgunConfig.generatorMultiplier());
    }

    public WindGenRules.Status getStatus() {
        return status;
    }

    public int getPillars() {
        return pillars;
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public ContainerData getData() {
        return data;
    }

    public void dropContents(Level level, BlockPos pos) {
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(SLOT_BATTERY));
    }

    // =========================================================================
    // Persistence
    // =========================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.putDouble("Carry", carry);
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        // status and mainY are not read here; the first tick's refresh restores them.
        carry = tag.getDouble("Carry");
        energy.load(tag, "Energy", registries);
    }

    // =========================================================================
    // Menu
    // =========================================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.windgen_base");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int windowId, Inventory playerInventory, Player player) {
        return new WindGenBaseMenu(windowId, playerInventory, this);
    }
}
