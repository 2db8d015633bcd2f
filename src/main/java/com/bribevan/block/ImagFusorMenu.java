/*
 * Builds the fusor's container on both sides. The server wires in the entity's live handler and
 * ContainerData. The client builds a local handler with the same slot rules and a blank data array
 * that sync fills. The machine slots come first, then the 27 main-inventory slots, then the 9
 * hotbar slots. Shift-click sends machine output to the player, and routes player items by kind
 * into one machine slot.
 */
package com.bribevan.block;

import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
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
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Imag Fusor GUI menu: the five machine slots at {@link TechUiLayout#imagFusorSlots()} in handler
 * order, then the player inventory and hotbar. Syncs the fusor's progress, tank, needed liquid and
 * energy.
 */
public class ImagFusorMenu extends AbstractContainerMenu {

    /**
     * Menu indices 0 to MACHINE_SLOTS - 1 are the machine's handler slots, in handler order.
     */
    private static final int MACHINE_SLOTS = ImagFusorBlockEntity.SLOT_COUNT;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * One past the last player slot: 27 main plus 9 hotbar; the hotbar is the final 9, from
     * INV_END - 9.
     */
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    /**
     * On the server this is the entity's live data; on the client a blank SimpleContainerData that
     * addDataSlots keeps filled.
     */
    private final ContainerData data;

    /** Client-side factory entry; the buffer starts with the block position. */
    public ImagFusorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The position is the only thing read from the buffer, matching what ImagFusorBlock writes
        // when opening.
        this(containerId, inventory, clientItems(inventory.player.level()),
                new SimpleContainerData(ImagFusorBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server-side entry from the block entity. */
    public ImagFusorMenu(int containerId, Inventory inventory, ImagFusorBlockEntity be) {
        // The server menu works on the entity's real item handler, so slot edits change the
        // machine directly.
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    /** Same per-slot rules as the server handler, so client-side placement agrees with the server. */
    private static ItemStackHandler clientItems(Level level) {
        // A local handler with empty stacks; its contents arrive through the menu's slot sync.
        return new ItemStackHandler(ImagFusorBlockEntity.SLOT_COUNT) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return ImagFusorBlockEntity.isValidForSlot(level, slot, stack);
            }
        };
    }

    private ImagFusorMenu(
            int containerId, Inventory inventory, IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.IMAG_FUSOR.get(), containerId);
        this.access = access;
        this.data = data;

        // The layout rows follow the handler order, so menu index equals handler index.
        int[][] pos = TechUiLayout.imagFusorSlots();
        // With menu index equal to handler index, the SLOT_* constants from the block entity
        // double as menu indices in quickMoveStack.
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, pos[i][0], pos[i][1]));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory is player indices 9 to 35, row by row; for example, row 1 and
                // column 2 give 9 + 9 + 2 = 20.
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar is player indices 0 to 8, added last, so it sits at menu indices INV_END - 9
            // to INV_END - 1.
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.HOTBAR_Y));
        }
        // Registers every int in data, so changed values are sent to the client when the menu
        // broadcasts changes.
        addDataSlots(data);
    }

    public int getProgress() {
        return data.get(ImagFusorBlockEntity.DATA_PROGRESS);
    }

    public int getMaxProgress() {
        return data.get(ImagFusorBlockEntity.DATA_MAX_PROGRESS);
    }

    public int getTankAmount() {
        return data.get(ImagFusorBlockEntity.DATA_TANK);
    }

    /** Liquid the current recipe needs, in mB. */
    public int getNeeded() {
        return data.get(ImagFusorBlockEntity.DATA_NEEDED);
    }

    public int getEnergy() {
        // Energy goes through ContainerDataInts instead of a plain data.get, so its layout from
        // DATA_ENERGY on is whatever that helper defines.
        return ContainerDataInts.get(data, ImagFusorBlockEntity.DATA_ENERGY);
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the stored position is no longer an Imag Fusor or the player has
        // moved out of reach, which closes the screen.
        return stillValid(access, player, ModBlocks.IMAG_FUSOR.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Machine slots empty into the player's inventory; reverse = true fills from the hotbar
        // end first.
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            if (!moveItemStackTo(stack, ImagFusorBlockEntity.SLOT_UNIT_IN, ImagFusorBlockEntity.SLOT_UNIT_IN + 1, false))
                return ItemStack.EMPTY;
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, ImagFusorBlockEntity.SLOT_BATTERY, ImagFusorBlockEntity.SLOT_BATTERY + 1, false))
                return ItemStack.EMPTY;
        } else if (ImagFusorBlockEntity.findRecipe(player.level(), stack).isPresent()) {
            if (!moveItemStackTo(stack, ImagFusorBlockEntity.SLOT_INPUT, ImagFusorBlockEntity.SLOT_INPUT + 1, false))
                return ItemStack.EMPTY;
        } else if (index < INV_END - 9) {
            if (!moveItemStackTo(stack, INV_END - 9, INV_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_START, INV_END - 9, false)) {
            return ItemStack.EMPTY;
        }
        // Clears the slot when the whole stack moved, otherwise marks it changed so the smaller
        // count syncs.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count means nothing moved; returning EMPTY stops the caller from repeating
        // the shift-click.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        // Returns the pre-move copy, which the caller compares against to decide whether to keep
        // moving.
        return original;
    }
}
