/*
 * Builds the repairer's container menu: twelve machine slots placed by ItemRepairerLayout,
 * followed by 27 main-inventory and 9 hotbar slots, plus four synced data values. On the server it
 * wraps the block entity's own item handler and live data. On the client it starts with an empty
 * handler and SimpleContainerData, which slot and data syncing then fill. The accessors decode
 * state, tank level and energy for the screen, and quickMoveStack routes shift-clicks between
 * machine and player slots.
 */
package com.bribevan.repairer;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;

import net.minecraft.core.HolderLookup;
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
 * Repairer menu. {@code quickMoveStack} moves machine slots to the player and
 * routes player items by type: coolant units to the unit slot, batteries to
 * their slot, everything else into the four repair inputs.
 */
public class ItemRepairerMenu extends AbstractContainerMenu {

    private static final int MACHINE_SLOTS = ItemRepairerBlockEntity.SLOT_COUNT;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * Menu indices are 0-11 machine, 12-38 main inventory and 39-47 hotbar; INV_END is exclusive,
     * 12 + 36 = 48.
     */
    private static final int INV_END = 48;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /**
     * Client constructor: the block position read from the buffer feeds only stillValid, while
     * items and data start empty and are filled by sync.
     */
    public ItemRepairerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, clientItems(inventory.player.level().registryAccess()),
                new SimpleContainerData(ItemRepairerBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    public ItemRepairerMenu(int containerId, Inventory inventory, ItemRepairerBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private ItemRepairerMenu(int containerId, Inventory inventory, IItemHandler items,
                             ContainerData data, ContainerLevelAccess access) {
        super(ItemRepairerRegistry.MENU.get(), containerId);
        this.access = access;
        this.data = data;

        int[][] pos = ItemRepairerLayout.slotPositions();
        // Machine slots are added first, so menu index i equals handler slot i; getWork,
        // quickMoveStack and the range constants rely on this.
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, pos[i][0], pos[i][1]));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 form the main grid, and 0-8, the hotbar, are added
                // last as the fourth row.
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        // Registers the four values so the server's ContainerData is copied into the client's
        // SimpleContainerData.
        addDataSlots(data);
    }

    /** Client-side slot storage with the same validity rules as the block entity's. */
    private static ItemStackHandler clientItems(HolderLookup.Provider registries) {
        // Applying the block entity's isValidForSlot rules here keeps the client's slot-placement
        // checks in line with the server's.
        return new ItemStackHandler(MACHINE_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return ItemRepairerBlockEntity.isValidForSlot(slot, stack, registries);
            }
        };
    }

    public ItemRepairerBlockEntity.State getState() {
        return ItemRepairerBlockEntity.State.byId(data.get(ItemRepairerBlockEntity.DATA_STATE));
    }

    public int getTankAmount() {
        return data.get(ItemRepairerBlockEntity.DATA_TANK);
    }

    public int getEnergy() {
        // Recombines the two entries the block entity writes at DATA_ENERGY and DATA_ENERGY + 1.
        return ContainerDataInts.get(data, ItemRepairerBlockEntity.DATA_ENERGY);
    }

    public ItemStack getWork() {
        return slots.get(ItemRepairerBlockEntity.SLOT_WORK).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ItemRepairerRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots empty into the player inventory, filling from the hotbar end first because
        // reverse is true.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, original);
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            if (!moveItemStackTo(stack, ItemRepairerBlockEntity.SLOT_UNIT_IN, ItemRepairerBlockEntity.SLOT_UNIT_IN + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, ItemRepairerBlockEntity.SLOT_BATTERY, ItemRepairerBlockEntity.SLOT_BATTERY + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, ItemRepairerBlockEntity.SLOT_INPUT_FIRST,
                ItemRepairerBlockEntity.INPUTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // If the count is unchanged nothing moved, and EMPTY tells the caller to stop; otherwise
        // the pre-move copy is returned.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }
}
