/*
 * Holds a matrix origin's four one-item slots, three for constraint plates and one for a core, and
 * derives the matrix's stats from them. isWorking needs all three plates and a core of tier 1 to
 * 3; getCapacity, getBandwidth and getRange then scale with that tier and return 0 otherwise. Each
 * slot change marks the entity dirty and, on the server, sends a block update, so the client copy
 * built from getUpdateTag keeps the slots the renderer reads. Items and placer name persist under
 * the NBT keys Items and Placer.
 */
package com.bribevan.wireless;

import com.bribevan.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The matrix origin's entity: three constraint plate slots and a core slot. With all three plates
 * and a core it works, and the core's tier sets how many nodes, how much energy per tick and how
 * far it serves.
 */
public class MatrixBlockEntity extends BlockEntity {
    public static final int PLATE_SLOTS = 3;
    /**
     * The core slot index equals PLATE_SLOTS, right after the plates; isValidForSlot treats every
     * index from PLATE_SLOTS up as the core.
     */
    public static final int SLOT_CORE = 3;
    public static final int SLOT_COUNT = 4;

    /**
     * Built through newItems with changed() as its callback, so every content change is saved and
     * synced.
     */
    private final ItemStackHandler items = newItems(this::changed);
    /**
     * Empty until setPlacedBy fills it in.
     */
    private String placerName = "";

    public MatrixBlockEntity(BlockPos pos, BlockState state) {
        super(WirelessRegistry.MATRIX_BE.get(), pos, state);
    }

    /** Plate and core slots holding one item each; the menu's client copy uses the same rules. */
    public static ItemStackHandler newItems(Runnable onChanged) {
        // Static so the menu's client side can build a handler with the same slot rules, passing a
        // no-op callback.
        return new ItemStackHandler(SLOT_COUNT) {
            @Override
            protected void onContentsChanged(int slot) {
                onChanged.run();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return isValidForSlot(slot, stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                // One item per slot, so a full matrix holds exactly three plates and one core.
                return 1;
            }
        };
    }

    public static boolean isValidForSlot(int slot, ItemStack stack) {
        // Slots 0 to 2 take constraint plates only; slot 3 takes any item with a core tier above
        // 0.
        return slot < PLATE_SLOTS ? stack.is(ModItems.CONSTRAINT_PLATE.get()) : coreLevel(stack) > 0;
    }

    /** Tier 1 to 3 of a matrix core, 0 for anything else. */
    public static int coreLevel(ItemStack stack) {
        if (stack.is(WirelessRegistry.MAT_CORE_0.get())) return 1;
        if (stack.is(WirelessRegistry.MAT_CORE_1.get())) return 2;
        // Tiers are one above the item suffix: MAT_CORE_0 gives 1, MAT_CORE_1 gives 2, MAT_CORE_2
        // gives 3.
        return stack.is(WirelessRegistry.MAT_CORE_2.get()) ? 3 : 0;
    }

    public static int capacityFor(int tier) {
        // Linear: tiers 1, 2, 3 give 8, 16, 24 nodes.
        return 8 * tier;
    }

    public static int bandwidthFor(int tier) {
        // Quadratic: tiers 1, 2, 3 give 60, 240, 540.
        return 60 * tier * tier;
    }

    public static double rangeFor(int tier) {
        // Grows with the square root: tier 1 gives 24.0, tier 2 about 33.9, tier 3 about 41.6.
        return 24.0 * Math.sqrt(tier);
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public int getPlateCount() {
        int plates = 0;
        for (int i = 0; i < PLATE_SLOTS; i++) {
            if (items.getStackInSlot(i).is(ModItems.CONSTRAINT_PLATE.get())) plates++;
        }
        return plates;
    }

    public int getCoreLevel() {
        return coreLevel(items.getStackInSlot(SLOT_CORE));
    }

    public boolean isWorking() {
        // Needs every plate slot filled and a valid core; with two plates and a tier 3 core it is
        // still 0 for all stats.
        return getPlateCount() == PLATE_SLOTS && getCoreLevel() > 0;
    }

    /** The working tier, 0 while not working. */
    public int getWorkingTier() {
        return isWorking() ? getCoreLevel() : 0;
    }

    public int getCapacity() {
        return isWorking() ? capacityFor(getCoreLevel()) : 0;
    }

    public int getBandwidth() {
        return isWorking() ? bandwidthFor(getCoreLevel()) : 0;
    }

    public double getRange() {
        return isWorking() ? rangeFor(getCoreLevel()) : 0.0;
    }

    public String getPlacerName() {
        return placerName;
    }

    public void setPlacerName(String placerName) {
        this.placerName = placerName;
        // Only marks for saving; unlike slot changes, it sends no block update.
        setChanged();
    }

    private void changed() {
        setChanged();
        // The renderer needs the slots on the client to know whether the matrix works.
        if (level != null && !level.isClientSide) {
            // Same old and new state, so no block changes; the call only triggers the client sync
            // that carries getUpdatePacket's data.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.putString("Placer", placerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as an empty compound and an empty string, so an entity saved without
        // them loads with empty slots and no placer.
        items.deserializeNBT(registries, tag.getCompound("Items"));
        placerName = tag.getString("Placer");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, slots and placer included, to the client.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
