package com.bribevan.foundry;

import com.bribevan.energy.BatterySlot;

import java.util.List;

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
 * Menu for the Smelting Foundry.
 *
 * <p>Slots: the 37 machine slots (0-8 inputs, 9-35 outputs, 36 battery) come from the block
 * entity's handler and re-validate on placement; the 36 player slots come from the player
 * inventory. Progress, working flag, and a 32-bit energy pair are synced.
 */
public class SmeltingFoundryMenu extends AbstractContainerMenu {

    /**
     * Menu indices 0-36 are machine slots and 37-72 are player slots; PLAYER_END is exclusive, as
     * moveItemStackTo expects.
     */
    private static final int MACHINE_SLOTS = SmeltingFoundryBlockEntity.SLOT_COUNT;
    private static final int PLAYER_START = MACHINE_SLOTS;
    private static final int PLAYER_END = PLAYER_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client constructor; reads the controller position from the buffer. */
    public SmeltingFoundryMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The server writes the controller position into the open-menu buffer. Only that position
        // is read here, and it is used for the stillValid distance and block check.
        this(containerId, inventory, new ItemStackHandler(MACHINE_SLOTS), new SimpleContainerData(SmeltingFoundryBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server constructor. */
    public SmeltingFoundryMenu(int containerId, Inventory inventory, SmeltingFoundryBlockEntity be) {
        // Server side: the block entity's handler and data are shared directly, so changes made
        // through the menu land in the foundry at once.
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private SmeltingFoundryMenu(int containerId, Inventory inventory, IItemHandler items, ContainerData data,
                                ContainerLevelAccess access) {
        super(SmeltingFoundryRegistry.MENU.get(), containerId);
        this.access = access;
        this.data = data;
        Level level = inventory.player.level();

        // Machine slots: the slot index decides what may be placed, matching the block entity's rules.
        List<int[]> pos = SmeltingFoundryLayout.machineSlots();
        // machineSlots returns 9 inputs, then 27 outputs, then the battery, which matches handler
        // slots 0-8, 9-35 and 36.
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            int[] p = pos.get(i);
            final int index = i;
            addSlot(new SlotItemHandler(items, i, p[0], p[1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    if (this.getSlotIndex() == SmeltingFoundryBlockEntity.SLOT_BATTERY) return BatterySlot.isEnergyItem(stack);
                    // Output slots (9-35) fail both tests, so the player can take from them but
                    // can never place into them. Inputs accept only stacks that canSmelt allows
                    // for this level.
                    return this.getSlotIndex() < SmeltingFoundryBlockEntity.INPUTS && SmeltingFoundryBlockEntity.canSmelt(level, stack);
                }
            });
        }

        // Player inventory: three main rows (inventory indices 9-35), then the hotbar (0-8).
        List<int[]> player = SmeltingFoundryLayout.playerSlots();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                int[] p = player.get(row * 9 + col);
                // Rows 0-2 map to inventory indices 9-35 and row 3 to the hotbar 0-8. For example,
                // row 1, column 4 gives 9 + 9 + 4 = 22.
                int invIndex = row < 3 ? 9 + row * 9 + col : col;
                addSlot(new Slot(inventory, invIndex, p[0], p[1]));
            }
        }

        // Registers the block entity's four data values for syncing. Energy takes up two of them,
        // DATA_ENERGY and DATA_ENERGY + 1, and getEnergy joins them back into one value.
        addDataSlots(data);
    }

    public int getProgress() { return data.get(SmeltingFoundryBlockEntity.DATA_PROGRESS); }
    public boolean isWorking() { return data.get(SmeltingFoundryBlockEntity.DATA_WORKING) != 0; }
    public int getEnergy() { return com.bribevan.energy.ContainerDataInts.get(data, SmeltingFoundryBlockEntity.DATA_ENERGY); }

    /** Shift-click: pull machine slots to inventory and push inventory stacks into the inputs. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < MACHINE_SLOTS) {
            // A reverse fill starts at the last player slot, which is the hotbar. If nothing
            // moves, EMPTY is returned and the slot is left alone.
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.EMPTY;
        } else if (com.bribevan.energy.BatterySlot.isEnergyItem(stack)) {
            // Energy items go only to the battery slot and never into inputs, even if they could
            // also be smelted.
            if (!moveItemStackTo(stack, SmeltingFoundryBlockEntity.SLOT_BATTERY, SmeltingFoundryBlockEntity.SLOT_BATTERY + 1, false)) return ItemStack.EMPTY;
        } else if (!SmeltingFoundryBlockEntity.canSmelt(player.level(), stack)
                || !moveItemStackTo(stack, 0, SmeltingFoundryBlockEntity.INPUTS, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // If no items moved, EMPTY tells the caller to stop repeating the quick move. Otherwise
        // the copy taken before the move is returned.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu when the player is too far away or the controller block at the stored
        // position is gone.
        return stillValid(access, player, SmeltingFoundryRegistry.CONTROLLER.get());
    }
}
