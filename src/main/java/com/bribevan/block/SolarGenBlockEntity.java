package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.EnergyPush;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Solar Generator. No fuel: during day-time and with nothing above it that blocks motion or light,
 * it produces {@link #BASE_OUTPUT} IF/tick (scaled by the generator multiplier), a fraction of that
 * in rain, and nothing at night or under cover. The generated energy is pushed into the neighbours
 * like the Phase Generator.
 *
 * <p>{@code carry} keeps the fractional IF between ticks (e.g. 3×0.2 = 0.6 IF/t), so no generation
 * is lost to rounding while the generator is loaded.
 */
public class SolarGenBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * BANDWIDTH caps both battery charging and the neighbour push per tick.
     */
    public static final int CAPACITY = 1000;
    public static final int BANDWIDTH = 100;
    public static final double BASE_OUTPUT = 3.0;
    /**
     * At multiplier 1: 3.0 IF/tick in clear weather, 3.0 × 0.2 = 0.6 IF/tick in rain.
     */
    public static final double RAIN_FACTOR = 0.2;
    // Day time (mod 24000) from which the panel stops generating.
    public static final long DAY_END = 12500;

    public static final int SLOT_BATTERY = 0;

    /**
     * DATA_STATUS carries Status.ordinal(), so reordering the enum changes what the screen shows.
     */
    public static final int DATA_ENERGY = 0;
    public static final int DATA_STATUS = 1;
    public static final int DATA_COUNT = 2;

    /** Why the panel is (not) producing — synced to the screen. */
    public enum Status {
        DAY,
        RAIN,
        NIGHT,
        /** A block covers the panel. */
        BLOCKED
    }

    private final ModEnergyStorage energy = ModEnergyStorage.provider(CAPACITY, BANDWIDTH, this::setChanged);
    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return BatterySlot.isEnergyItem(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * NIGHT until the first server tick recomputes it. Status is not saved.
     */
    private Status status = Status.NIGHT;
    /**
     * Not saved: after a reload the fraction restarts at 0, losing less than 1 IF.
     */
    private double carry; // fractional IF kept across ticks

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_ENERGY -> energy.getEnergyStored();
                case DATA_STATUS -> status.ordinal();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Server-owned.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public SolarGenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOLAR_GEN.get(), pos, state);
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

    public Status getStatus() {
        return status;
    }

    /** True while the day time (mod 24000) is before {@link #DAY_END}. */
    private static boolean isDay(Level level) {
        // getDayTime keeps counting across days, hence the modulo. Day time 36000 is 12000 into
        // the day and still counts as day.
        return level.getDayTime() % 24000L < DAY_END;
    }

    public static Status computeStatus(Level level, BlockPos pos) {
        // Night is checked first, so a covered panel reports NIGHT after dark. Rain only matters
        // with an open sky.
        if (!isDay(level)) return Status.NIGHT;
        if (!skyOpen(level, pos)) return Status.BLOCKED;
        return level.isRaining() ? Status.RAIN : Status.DAY;
    }

    /**
     * No motion-blocking block AND no light-blocking block between the panel position and the
     * world-surface height of its column.
     */
    private static boolean skyOpen(Level level, BlockPos pos) {
        // WORLD_SURFACE is one above the highest non-air block. A panel that is itself the top
        // block scans nothing and sees open sky.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        BlockPos.MutableBlockPos cursor = pos.above().mutable();
        for (int y = pos.getY() + 1; y < top; y++) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            // Either test alone counts as cover: a block that stops movement, or one that dims
            // light at all.
            if (state.blocksMotion() || state.getLightBlock(level, cursor) > 0) return false;
        }
        return true;
    }

    public static double outputPerTick(Status status) {
        double base = BASE_OUTPUT * RailgunConfig.generatorMultiplier();
        return switch (status) {
            case DAY -> base;
            case RAIN -> base * RAIN_FACTOR;
            case NIGHT, BLOCKED -> 0.0;
        };
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SolarGenBlockEntity be) {
        be.status = computeStatus(level, pos);
        // In rain the carry goes 0.6, then 1.2 (adds 1 IF, keeps 0.2), then 0.8, then 1.4 (adds 1,
        // keeps 0.4). That is roughly 3 IF every 5 ticks.
        be.carry += outputPerTick(be.status);
        int whole = (int) be.carry;
        if (whole > 0) {
            be.carry -= whole;
            be.energy.addEnergy(whole, false);
        }
        // The battery slot draws from the buffer before neighbours do.
        BatterySlot.chargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, BANDWIDTH);
        // Push generated energy out to the neighbours; generators only supply.
        EnergyPush.toNeighbors(level, pos, be.energy, BANDWIDTH);
    }

    public void dropContents(Level level, BlockPos pos) {
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(SLOT_BATTERY));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        energy.load(tag, "Energy", registries);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.solar_gen");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SolarGenMenu(containerId, inventory, this);
    }
}
