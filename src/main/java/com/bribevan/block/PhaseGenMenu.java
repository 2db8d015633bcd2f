/*
 * Builds the Phase Generator screen's slot list and synced numbers on both sides. The server
 * constructor wraps the block entity's own item handler and ContainerData, while the client
 * constructor reads the block position from the opening buffer and builds a look-alike handler
 * plus a blank SimpleContainerData that addDataSlots fills from the server. Menu slots 0 to 2
 * mirror the handler's slots in order, then 27 main-inventory slots and 9 hotbar slots follow, so
 * quickMoveStack can use the block entity's slot constants directly as menu indices.
 */
package com.bribevan.block;

import com.bribevan.energy.BatterySlot;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Phase Generator GUI menu (shared client/server). Machine slots sit in one row at y=80: unit IN
 * (filled phase container) at x=44, battery at x=80 and unit OUT (emptied container) at x=116,
 * followed by the player inventory laid out by {@link TechUiLayout}. Syncs the 3 ContainerData ints
 * of {@link PhaseGenBlockEntity}.
 */
public class PhaseGenMenu extends AbstractContainerMenu {

    // ==================================================================================================
    // SLOT LAYOUT
    // ==================================================================================================
    public static final int UNIT_IN_X = 44;
    /**
     * Screen order differs from slot order: unit OUT is menu slot 1 but drawn rightmost, while the
     * battery is slot 2 but drawn in the middle.
     */
    public static final int UNIT_OUT_X = 116;
    public static final int BATTERY_X = 80;
    public static final int SLOTS_Y = 80;

    private static final int MACHINE_SLOTS = PhaseGenBlockEntity.SLOT_COUNT;
    /**
     * Player slots take menu indices 3 to 38; INV_END is exclusive, and INV_END - 9 = 30 is where
     * the hotbar starts.
     */
    private static final int INV_START = MACHINE_SLOTS;
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory entry. */
    public PhaseGenMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The block position is read first and alone from the buffer, so the opening packet must
        // write exactly that.
        this(containerId, inventory, clientItems(), new SimpleContainerData(PhaseGenBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server-side entry from the block entity. */
    public PhaseGenMenu(int containerId, Inventory inventory, PhaseGenBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    /**
     * Uses the same slot rules as the server handler, so client-side placement checks agree with
     * the server.
     */
    private static ItemStackHandler clientItems() {
        return new ItemStackHandler(PhaseGenBlockEntity.SLOT_COUNT) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return PhaseGenBlockEntity.isValidForSlot(slot, stack);
            }
        };
    }

    private PhaseGenMenu(
            int containerId, Inventory inventory, IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.PHASE_GEN.get(), containerId);
        this.access = access;
        this.data = data;

        // -- Machine slots --
        addSlot(new SlotItemHandler(items, PhaseGenBlockEntity.SLOT_UNIT_IN, UNIT_IN_X, SLOTS_Y));
        // Added in handler-slot order so menu index equals handler index; reordering these breaks
        // the constant-based targets in quickMoveStack.
        addSlot(new SlotItemHandler(items, PhaseGenBlockEntity.SLOT_UNIT_OUT, UNIT_OUT_X, SLOTS_Y));
        addSlot(new SlotItemHandler(items, PhaseGenBlockEntity.SLOT_BATTERY, BATTERY_X, SLOTS_Y));

        // -- Main inventory (3 rows) then hotbar --
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid, e.g. row 2, column 8 gives 9 + 18
                // + 8 = 35.
                addSlot(
                        new Slot(
                                inventory,
                                9 + row * 9 + col,
                                TechUiLayout.playerSlotX(col),
                                TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0 to 8 are the hotbar, placed on the HOTBAR_Y row.
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.HOTBAR_Y));
        }

        // Registers the three ints so changed server values reach the client, where the getters
        // below read them.
        addDataSlots(data);
    }

    /** Client-side tank level (mB), server-synced. */
    public int getTankAmount() {
        return data.get(PhaseGenBlockEntity.DATA_TANK);
    }

    /** Client-side last-tick IF output, server-synced. */
    public int getOutput() {
        return data.get(PhaseGenBlockEntity.DATA_OUTPUT);
    }

    /** Client-side IF buffer, server-synced. */
    public int getEnergy() {
        return data.get(PhaseGenBlockEntity.DATA_ENERGY);
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the stored position is no longer the Phase Generator
        // or the player is out of reach.
        return stillValid(access, player, ModBlocks.PHASE_GEN.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Machine slots empty back into the player's slots, filling from the last hotbar slot
        // backwards.
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            // Phase containers only ever go to unit IN; unit OUT accepts no insertion, so it is
            // never a target.
            if (!moveItemStackTo(stack, PhaseGenBlockEntity.SLOT_UNIT_IN, PhaseGenBlockEntity.SLOT_UNIT_IN + 1, false))
                return ItemStack.EMPTY;
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, PhaseGenBlockEntity.SLOT_BATTERY, PhaseGenBlockEntity.SLOT_BATTERY + 1, false))
                return ItemStack.EMPTY;
        } else if (index < INV_END - 9) {
            // Other items swap between main inventory and hotbar, e.g. index 5 is below 30 and so
            // moves into hotbar slots 30 to 38.
            if (!moveItemStackTo(stack, INV_END - 9, INV_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_START, INV_END - 9, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved stops the shift-click repeat; otherwise the pre-move
        // copy is returned.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
