/*
 * Container menu for the wind generator head: the fan slot at menu index 0, the 27 main-inventory
 * slots at 1..27, the hotbar at 28..36, and the head's synced data. Both public constructors feed
 * the private one. The client builds its own one-slot handler that takes only fans, one at a time,
 * and an empty SimpleContainerData filled by sync, with the position read from the buffer. The
 * server uses the block entity's handler and data. quickMoveStack routes shift-clicks by the slot
 * order built here.
 */
package com.bribevan.block;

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
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Wind generator head GUI menu: the fan slot at (80, 9), then the player inventory and hotbar.
 * Syncs the head's status, output and height.
 */
public class WindGenMainMenu extends AbstractContainerMenu {

    /**
     * GUI pixel position of the fan slot, public so other code can use the same point.
     */
    public static final int FAN_X = 80;
    public static final int FAN_Y = 9;

    private static final int INV_START = 1;
    /**
     * 37 is 1 + 36, so the hotbar is menu indices 28..36.
     */
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory entry; the buffer starts with the block position. */
    public WindGenMainMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Accepts only items that pass the block entity's fan test, matching what the server
        // checks.
        this(containerId, inventory, new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return WindGenMainBlockEntity.isFan(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                // At most one fan fits the slot. Shift-clicking a stack of three moves one and
                // leaves two in the inventory.
                return 1;
            }
        }, new SimpleContainerData(WindGenMainBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server-side entry from the block entity. */
    public WindGenMainMenu(int containerId, Inventory inventory, WindGenMainBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private WindGenMainMenu(
            int containerId, Inventory inventory, IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.WINDGEN_MAIN.get(), containerId);
        this.access = access;
        this.data = data;

        // The fan slot must be first, because quickMoveStack treats index 0 as the machine side.
        addSlot(new SlotItemHandler(items, WindGenMainBlockEntity.SLOT_FAN, FAN_X, FAN_Y));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.HOTBAR_Y));
        }
        // Each data index is synced to the client copy.
        addDataSlots(data);
    }

    public WindGenRules.Status getStatus() {
        return WindGenRules.Status.byIndex(data.get(WindGenMainBlockEntity.DATA_STATUS));
    }

    /** Output per tick in hundredths. */
    public int getOutputCenti() {
        // Output is read through ContainerDataInts, while status and height use data.get directly.
        return ContainerDataInts.get(data, WindGenMainBlockEntity.DATA_OUTPUT);
    }

    public int getHeight() {
        return data.get(WindGenMainBlockEntity.DATA_HEIGHT);
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the position is no longer the head, or the player is
        // out of reach.
        return stillValid(access, player, ModBlocks.WINDGEN_MAIN.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // The fan returns to the player's slots from the end, so the hotbar is filled first.
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (WindGenMainBlockEntity.isFan(stack)) {
            if (!moveItemStackTo(stack, 0, INV_START, false)) return ItemStack.EMPTY;
        } else if (index < INV_END - 9) {
            if (!moveItemStackTo(stack, INV_END - 9, INV_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_START, INV_END - 9, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count means nothing moved, so EMPTY is returned.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
