/*
 * Connects a player's inventory to a rest pod's three machine slots and to its synced status
 * values. The server builds the menu from the block entity's own item handler and ContainerData.
 * The client builds the same slot layout from a local handler and an empty SimpleContainerData,
 * which are then filled by synchronisation. quickMoveStack routes shift-clicks between machine and
 * player slots, and the getters decode the synced data for the screen.
 */
package com.bribevan.restpod;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;

import net.minecraft.core.BlockPos;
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
 * Three machine slots plus the shared player inventory.
 */
public class RestPodMenu extends AbstractContainerMenu {

    /**
     * Menu slot indices are 0–2 for the machine, 3–29 for the main inventory and 30–38 for the
     * hotbar, in the order the constructor adds them.
     */
    private static final int MACHINE_SLOTS = RestPodBlockEntity.SLOT_COUNT;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * This bound is exclusive for moveItemStackTo, so 39 covers all 36 player slots.
     */
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos pos;

    public RestPodMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The position comes from the buffer that opened the menu; the items and data start empty
        // and are filled by the server's sync.
        this(containerId, inventory, clientItems(), new SimpleContainerData(RestPodBlockEntity.DATA_COUNT), buf.readBlockPos());
    }

    public RestPodMenu(int containerId, Inventory inventory, RestPodBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(), be.getBlockPos());
    }

    private RestPodMenu(int containerId, Inventory inventory, IItemHandler items, ContainerData data, BlockPos pos) {
        super(RestPodRegistry.MENU.get(), containerId);
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.data = data;
        this.pos = pos;

        int[][] at = RestPodLayout.slotPositions();
        // Both sides must add slots in this exact order, or synced slot indices would point to
        // different slots.
        for (int i = 0; i < MACHINE_SLOTS; i++) addSlot(new SlotItemHandler(items, i, at[i][0], at[i][1]));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, 9 + row * 9 + col,
                    TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col,
                TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));

        // Registers the data entries so the server's live values are sent to the client's
        // SimpleContainerData.
        addDataSlots(data);
    }

    private static ItemStackHandler clientItems() {
        return new ItemStackHandler(RestPodBlockEntity.SLOT_COUNT) {
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return RestPodBlockEntity.isValidForSlot(slot, stack);
            }
        };
    }

    public BlockPos getPos() { return pos; }
    /**
     * Out-of-range or not-yet-synced values decode safely through State.byId.
     */
    public RestPodBlockEntity.State getState() { return RestPodBlockEntity.State.byId(data.get(RestPodBlockEntity.DATA_STATE)); }
    public int getTankAmount() { return data.get(RestPodBlockEntity.DATA_TANK); }
    /**
     * Joins the two entries at DATA_ENERGY and DATA_ENERGY+1 back into one energy value.
     */
    public int getEnergy() { return ContainerDataInts.get(data, RestPodBlockEntity.DATA_ENERGY); }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, RestPodRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots go to the player inventory, filling from the hotbar end because the move
        // is reversed.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, original);
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            // A stack that is a phase container goes only to the input slot, even if it would also
            // count as an energy item.
            if (!moveItemStackTo(stack, RestPodBlockEntity.SLOT_UNIT_IN, RestPodBlockEntity.SLOT_UNIT_IN + 1, false)) return ItemStack.EMPTY;
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, RestPodBlockEntity.SLOT_BATTERY, RestPodBlockEntity.SLOT_BATTERY + 1, false)) return ItemStack.EMPTY;
        } else {
            // Items that fit no machine slot are left alone; returning EMPTY stops the shift-click
            // loop.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returning EMPTY when nothing moved also stops the loop that repeats quick moves.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
