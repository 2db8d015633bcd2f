package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The controller of the wind generator head.
 *
 * <p>Holds the fan slot, checks the pillar column below and the area in front of the head, and
 * decides the generator's status. It has no energy buffer; the base block entity generates and
 * stores the energy. The state is synced to the client and saved across reloads.
 */
public class WindGenMainBlockEntity extends BlockEntity implements MenuProvider {

    public static final int SLOT_FAN = 0;

    /** Container data slot layout. */
    public static final int DATA_STATUS = 0;
    /**
     * DATA_OUTPUT takes indices 1 and 2, which is why DATA_HEIGHT is 3.
     */
    public static final int DATA_OUTPUT = 1; // two slots
    public static final int DATA_HEIGHT = 3;
    public static final int DATA_COUNT = 4;

    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isFan(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // One fan per slot.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            // Sends the new slot contents to clients through the update tag.
            sync();
            // Re-check on the next tick rather than waiting for the timer.
            checkTimer = 0;
        }
    };

    private WindGenRules.Status status = WindGenRules.Status.INCOMPLETE;
    private boolean areaClear;
    private int checkTimer;

    /** Rotor spin animation state. */
    public float spinAngle;
    public double spinLastTime = -1;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            int perTick = WindGenRules.toCenti(getOutputPerTick());
            return switch (index) {
                case DATA_STATUS -> status.ordinal();
                case DATA_OUTPUT, DATA_OUTPUT + 1 -> ContainerDataInts.part(perTick, index - DATA_OUTPUT);
                // Height is this controller's own Y, the value that getOutputPerTick uses.
                case DATA_HEIGHT -> worldPosition.getY();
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

    public WindGenMainBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WINDGEN_MAIN.get(), pos, state);
    }

    public static boolean isFan(ItemStack stack) {
        return stack.is(ModItems.WINDGEN_FAN.get());
    }

    // =========================================================================
    // Ticking
    // =========================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, WindGenMainBlockEntity be) {
        if (--be.checkTimer <= 0) {
            be.checkTimer = 10; // re-check every 10 ticks
            be.refresh();
        }
    }

    /**
     * Re-evaluates the pillar column below, the fan slot and the area in front of the head, and
     * decides whether the generator is working.
     */
    public void refresh() {
        if (level == null) return;

        BlockState state = getBlockState();
        if (!state.is(ModBlocks.WINDGEN_MAIN.get())) return;

        Direction facing = state.getValue(WindGenMainBlock.FACING);
        // Offset 0 of the scan is the cell just below the head. With 3 pillars, the base's upper
        // half is 4 blocks down.
        BlockPos base = worldPosition.below();

        // Scan down the pillar column towards the base.
        WindGenRules.Scan scan = WindGenRules.scan(offset ->
                partBelow(level, base.below(offset)));

        // The area check is centred on the front part, as part id 1 is PART_FRONT.
        boolean clear = isAreaClear(level, WindGenMainBlock.partPos(worldPosition, facing, 1), facing);

        WindGenRules.Status next;
        // The order sets the reported status: structure first, then fan, then area.
        if (!scan.complete()) {
            next = scan.status();
        } else if (!hasFan()) {
            next = WindGenRules.Status.NO_FAN;
        } else if (!clear) {
            next = WindGenRules.Status.BLOCKED;
        } else {
            next = WindGenRules.Status.WORKING;
        }

        // Saving and client sync happen only on a change, not on every 10-tick check.
        if (next != status || clear != areaClear) {
            status = next;
            areaClear = clear;
            setChanged();
            sync();
        }
    }

    /** Classifies the block at {@code pos} for the column scan. */
    private static WindGenRules.Part partBelow(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.WINDGEN_PILLAR.get())) return WindGenRules.Part.PILLAR;
        // Only the upper half of the base ends the column.
        if (state.is(ModBlocks.WINDGEN_BASE.get()) && state.getValue(WindGenBaseBlock.HALF) == DoubleBlockHalf.UPPER) {
            return WindGenRules.Part.END;
        }
        return WindGenRules.Part.OTHER;
    }

    /**
     * True when every block in the square of radius 7 across {@code facing}, centred on
     * {@code front} (which itself is skipped), is air.
     *
     * <p>Positions in unloaded chunks count as clear.
     */
    public static boolean isAreaClear(Level level, BlockPos front, Direction facing) {
        // The square lies in the plane spanned by the clockwise side and the vertical. It is one
        // block thick, 15 by 15, so 224 cells are checked.
        Direction side = facing.getClockWise();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int r = 7;

        for (int across = -r; across <= r; across++) {
            for (int up = -r; up <= r; up++) {
                // Skip the front part itself.
                if (across == 0 && up == 0) continue;

                pos.set(front.getX() + side.getStepX() * across, front.getY() + up, front.getZ() + side.getStepZ() * across);
                // Cells whose chunk is not loaded are skipped without reading their state.
                if (level.isLoaded(pos) && !level.getBlockState(pos).isAir()) return false;
            }
        }
        return true;
    }

    public boolean hasFan() {
        return isFan(items.getStackInSlot(SLOT_FAN));
    }

    public WindGenRules.Status getStatus() {
        return status;
    }

    public boolean isAreaClear() {
        return areaClear;
    }

    /** Output per tick at this height, scaled by config, or {@code 0} unless {@link WindGenRules.Status#WORKING}. */
    public double getOutputPerTick() {
        return status == WindGenRules.Status.WORKING ? WindGenRules.outputPerTick(worldPosition.getY(), RailgunConfig.generatorMultiplier()) : 0;
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public ContainerData getData() {
        return data;
    }

    public Direction getFacing() {
        return getBlockState().getValue(WindGenMainBlock.FACING);
    }

    public void dropContents(Level level, BlockPos pos) {
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(SLOT_FAN));
    }

    private void sync() {
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // The same state is passed twice: nothing changes in the world, but clients get the block
        // entity update packet.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    // =========================================================================
    // Persistence + sync
    // =========================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        // Status is stored by ordinal. Reordering Status changes what byIndex reads back from
        // saved worlds.
        tag.putInt("Status", status.ordinal());
        tag.putBoolean("Clear", areaClear);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        status = WindGenRules.Status.byIndex(tag.getInt("Status"));
        areaClear = tag.getBoolean("Clear");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the same fields as a save: items, status and area flag.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so the client receives those same fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // =========================================================================
    // Menu
    // =========================================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.windgen_main");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int windowId, Inventory playerInventory, Player player) {
        return new WindGenMainMenu(windowId, playerInventory, this);
    }
}
