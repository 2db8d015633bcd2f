/*
 * Backs the ability interferer screen, which has one battery slot, the player's hotbar and synced
 * integers for the block's state. The client constructor reads the block position from the opening
 * buffer and starts with a placeholder item handler and empty data. The server constructor uses
 * the block entity's own handler and data. Both go through one private constructor, so slots and
 * data slots are added in the same order on each side. The synced result and serial pair lets the
 * server report each action outcome to the open GUI.
 */
package com.bribevan.interferer;

import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Single-battery menu for the ability interferer. The whitelist is text (sent
 * by packet), so only the battery slot plus the player inventory live here.
 */
public class AbilityInterfererMenu extends AbstractContainerMenu {
    /** Battery slot position on the workbench GUI. */
    public static final int BATTERY_X = 141;
    public static final int BATTERY_Y = 25;

    /** Menu slot index range of the player hotbar slots. */
    private static final int INV_START = 1; // slot 0 is the battery
    /**
     * Ten is exclusive, so only menu slots 1 to 9 (hotbar columns 0 to 8) take part in
     * shift-clicks. The main inventory rows are never added.
     */
    private static final int INV_END = INV_START + 9;

    private final ContainerLevelAccess access;
    private final BlockPos pos;
    private final ContainerData data;

    /** Synced pulse of the last mutation result; serial 0 means none yet. */
    private final DataSlot result = DataSlot.standalone();
    /**
     * Both live only in this menu and start at 0 on each side. The serial counts results published
     * while the menu is open.
     */
    private final DataSlot resultSerial = DataSlot.standalone();

    public AbilityInterfererMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Until the first sync arrives, getRange shows 10 (raw 0 clamped) and isEnabled is false.
        this(containerId, inventory, clientItems(), new SimpleContainerData(5), buf.readBlockPos());
    }

    public AbilityInterfererMenu(
            int containerId, Inventory inventory, AbilityInterfererBlockEntity be
    ) {
        this(containerId, inventory, be.getItems(), be.getData(), be.getBlockPos());
    }

    private AbilityInterfererMenu(
            int containerId, Inventory inventory, IItemHandler items, ContainerData data, BlockPos pos
    ) {
        super(InterfererRegistry.MENU.get(), containerId);
        this.pos = pos;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.data = data;

        addSlot(new SlotItemHandler(items, 0, BATTERY_X, BATTERY_Y));

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        // Data slots sync by index, so be.getData() must also hold five ints. Otherwise result and
        // resultSerial would sit at different indices on client and server.
        addDataSlots(data);
        addDataSlot(this.result);
        addDataSlot(this.resultSerial);
    }

    /** Client placeholder until the real handler syncs; mirrors the filter. */
    private static ItemStackHandler clientItems() {
        return new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return BatterySlot.isEnergyItem(stack);
            }
        };
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getEnergy() {
        return ContainerDataInts.get(data, 0);
    }

    public int getRange() {
        // A raw value of 150 reads as 100, and 0 reads as 10.
        return InterfererRules.clampRange(data.get(2));
    }

    public boolean isEnabled() {
        return data.get(3) != 0;
    }

    public AbilityInterfererBlockEntity.Status getStatus() {
        AbilityInterfererBlockEntity.Status[] values = AbilityInterfererBlockEntity.Status.values();
        // The index is clamped so a stray value cannot throw. For example, -1 gives the first
        // status and anything past the end gives the last.
        return values[Math.max(0, Math.min(values.length - 1, data.get(4)))];
    }

    /** Server-side: publish a mutation result to the GUI. */
    void setResult(InterfererActions.Result value) {
        result.set(value.ordinal());
        // Bumping the serial on every call lets the GUI see a new result even when it equals the
        // previous one, such as two OKs in a row.
        resultSerial.set(resultSerial.get() + 1);
    }

    public int getResultSerial() {
        return resultSerial.get();
    }

    /** Null until the first mutation, so the GUI stays silent until then. */
    @Nullable
    public InterfererActions.Result getLastResult() {
        if (resultSerial.get() == 0) return null;
        InterfererActions.Result[] values = InterfererActions.Result.values();
        // Same clamping as getStatus, keeping a bad ordinal inside the enum.
        return values[Math.max(0, Math.min(values.length - 1, result.get()))];
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, InterfererRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Index 0 is the battery. It goes to the hotbar searching from the last slot, and a failed
        // move returns EMPTY so the shift-click stops.
        if (index < INV_START) {
            // Block slot -> player inventory
            if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!BatterySlot.isEnergyItem(stack) || !this.moveItemStackTo(stack, 0, INV_START, false)) {
            // Player inventory -> the battery slot, when it is an energy item
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Nothing moved, so EMPTY is returned rather than the copy, which ends the caller's repeat
        // loop.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return original;
    }
}
