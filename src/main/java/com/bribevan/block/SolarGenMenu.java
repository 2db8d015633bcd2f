/*
 * Container menu for the solar generator with 37 slots: index 0 is the battery slot, 1 to 27 the
 * player's main inventory and 28 to 36 the hotbar, followed by the block entity's data values. On
 * the server it wraps the entity's own item handler and data; on the client it builds a one-slot
 * handler and blank data, which the menu sync then fills. Shift-clicks move energy items into the
 * battery slot and other stacks between the main inventory and the hotbar.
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
 * Solar Generator GUI menu: the battery slot at (80, 66), then the player inventory and hotbar.
 * Syncs the buffer and the {@link SolarGenBlockEntity.Status}.
 */
public class SolarGenMenu extends AbstractContainerMenu {

    public static final int BATTERY_X = 80;
    public static final int BATTERY_Y = 66;

    /**
     * Slot 0 is the battery, so the player slots begin at 1 and end before 37.
     */
    private static final int INV_START = 1;
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory entry; the buffer starts with the block position. */
    public SolarGenMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client copy keeps the same energy-item check as the slot it mirrors, so placement is
        // refused on both sides alike.
        this(containerId, inventory, new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return BatterySlot.isEnergyItem(stack);
            }
        }, new SimpleContainerData(SolarGenBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server-side entry from the block entity. */
    public SolarGenMenu(int containerId, Inventory inventory, SolarGenBlockEntity be) {
        // Uses the entity's live handler and data, so slot changes and data values reach the
        // entity directly.
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private SolarGenMenu(
            int containerId, Inventory inventory, IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.SOLAR_GEN.get(), containerId);
        this.access = access;
        this.data = data;

        // Added first, so the battery slot is index 0, matching INV_START.
        addSlot(new SlotItemHandler(items, SolarGenBlockEntity.SLOT_BATTERY, BATTERY_X, BATTERY_Y));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 are the main grid; for example row 2, column 8
                // gives 9 + 18 + 8 = 35.
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Player inventory indices 0 to 8 are the hotbar, placed in menu slots 28 to 36.
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.HOTBAR_Y));
        }
        // Registers each data value so the server sends changes to the client menu, where
        // getEnergy and getStatus read them.
        addDataSlots(data);
    }

    public int getEnergy() {
        // On the client this is the last synced value, starting at 0 before any sync.
        return data.get(SolarGenBlockEntity.DATA_ENERGY);
    }

    public SolarGenBlockEntity.Status getStatus() {
        SolarGenBlockEntity.Status[] values = SolarGenBlockEntity.Status.values();
        int id = data.get(SolarGenBlockEntity.DATA_STATUS);
        // Out-of-range ids (nothing synced yet) read as NIGHT, the block entity's own default.
        return id >= 0 && id < values.length ? values[id] : SolarGenBlockEntity.Status.NIGHT;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the block at the stored position is no longer the solar generator
        // or the player is out of reach.
        return stillValid(access, player, ModBlocks.SOLAR_GEN.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The returned copy tells the caller whether anything moved; EMPTY stops the repeated
        // shift-click loop.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < INV_START) {
            // From the battery slot back into the player slots; reverse order fills from slot 36
            // at the end of the hotbar downward.
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (BatterySlot.isEnergyItem(stack)) {
            // An energy item from the player's slots goes only to the battery slot; if that fails,
            // nothing moves.
            if (!moveItemStackTo(stack, 0, INV_START, false)) return ItemStack.EMPTY;
        } else if (index < INV_END - 9) {
            // Other stacks in the main inventory, index 1 to 27, go to the hotbar, 28 to 36.
            if (!moveItemStackTo(stack, INV_END - 9, INV_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_START, INV_END - 9, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied slot is cleared outright; a partly moved stack only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // If no items left the slot, EMPTY reports that nothing was moved.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
