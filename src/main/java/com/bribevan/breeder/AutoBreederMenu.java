package com.bribevan.breeder;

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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Auto-breeder container: a 3×3 food window plus a battery input slot, the player inventory +
 * hotbar below.
 *
 *   slots 0…9   machine  (0–8 food grid 3×3 row-major, 9 battery input)
 *   slots 10…36 player inventory (27)
 *   slots 37…45 hotbar (9)
 *
 * Shift-click: a machine stack moves into the player inventory; from the player inventory an
 * energy item goes into the battery slot and anything else into the food grid.
 *
 * Radius changes arrive via button clicks (ids {@link #BUTTON_SMALLER} / {@link #BUTTON_BIGGER})
 * and are applied by the block entity.
 */
public class AutoBreederMenu extends AbstractContainerMenu {

    /** Radius button ids. */
    public static final int BUTTON_SMALLER = 0;
    public static final int BUTTON_BIGGER = 1;

    private static final int MACHINE_SLOTS = AutoBreederBlockEntity.SLOT_COUNT;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * Exclusive end 46 covers menu slots 10..45: the 27 inventory slots plus the 9 hotbar slots.
     */
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos pos;
    @Nullable
    private final AutoBreederBlockEntity blockEntity;

    /** Client constructor: no block entity exists on the client. */
    public AutoBreederMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client handler mirrors the server's slot rules so client-side placement checks
        // agree. readBlockPos must match what the server writes when opening the menu.
        this(containerId, inventory, new ItemStackHandler(MACHINE_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return AutoBreederBlockEntity.isValidForSlot(slot, stack);
            }
        }, new SimpleContainerData(AutoBreederBlockEntity.DATA_COUNT), buf.readBlockPos(), null);
    }

    /** Server constructor. */
    public AutoBreederMenu(int containerId, Inventory inventory, AutoBreederBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(), be.getBlockPos(), be);
    }

    private AutoBreederMenu(int containerId, Inventory inventory, IItemHandler items, ContainerData data,
                            BlockPos pos, @Nullable AutoBreederBlockEntity be) {
        super(AutoBreederRegistry.MENU.get(), containerId);
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.data = data;
        this.pos = pos;
        this.blockEntity = be;

        // machine slots: slot order 0…9 = inventory order
        int[][] positions = AutoBreederLayout.slotPositions();
        // Menu slot i maps to handler slot i, which quickMoveStack relies on for SLOT_BATTERY and
        // the food range.
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, positions[i][0], positions[i][1]));
        }

        // player inventory + hotbar
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 are the main grid. Indices 0..8 are the hotbar,
                // added below.
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        // Syncs the four data ints. On the client they land in the SimpleContainerData.
        addDataSlots(data);
    }

    public BlockPos getPos() { return pos; }

    /** Readout state for the screen. */
    public AutoBreederBlockEntity.State getState() { return AutoBreederBlockEntity.State.byId(data.get(AutoBreederBlockEntity.DATA_STATE)); }

    /** Radius of the current pen in blocks. */
    public int getRadius() {
        int r = data.get(AutoBreederBlockEntity.DATA_RADIUS);
        // The server radius is never below 2, so 0 means nothing has synced yet and the default is
        // shown.
        return r <= 0 ? AutoBreederBlockEntity.DEFAULT_RADIUS : r;
    }

    /** Stored FE synced into the menu. */
    public int getEnergy() { return ContainerDataInts.get(data, AutoBreederBlockEntity.DATA_ENERGY); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server menu holds the block entity. On the client, and for unknown ids, the
        // click is not handled.
        if (blockEntity == null || (id != BUTTON_SMALLER && id != BUTTON_BIGGER)) return false;
        // setRadius clamps, so pressing at a bound changes nothing.
        blockEntity.setRadius(blockEntity.getRadius() + (id == BUTTON_BIGGER ? 1 : -1));
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, AutoBreederRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < MACHINE_SLOTS) {
            // machine → player inventory
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, original);
        } else {
            // player inventory → battery slot for an energy item, food grid otherwise
            if (BatterySlot.isEnergyItem(stack)) {
                // The range is exactly one slot, the battery.
                if (!moveItemStackTo(stack, AutoBreederBlockEntity.SLOT_BATTERY, AutoBreederBlockEntity.SLOT_BATTERY + 1, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, AutoBreederBlockEntity.SLOT_FOOD_FIRST, AutoBreederBlockEntity.SLOT_FOOD_FIRST + AutoBreederBlockEntity.FOOD_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved stops the repeated shift-click loop.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
