/*
 * Container menu for the assembler. It places the 13 machine slots at AssemblerLayout positions,
 * then the 36 player slots, and mirrors progress, max progress, tank and energy through
 * ContainerData. The server instance binds to the block entity's own handler and data, while the
 * client instance builds local copies that vanilla menu sync fills. The start button reaches the
 * block entity only on the server, where blockEntity is set, and shift-click routes stacks by item
 * type.
 */
package com.bribevan.assembler;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;

import javax.annotation.Nullable;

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

public class PrecisionAssemblerMenu extends AbstractContainerMenu {

    public static final int BUTTON_START = 0;

    /**
     * Menu indices 0–12 match the machine's handler slots and 13–48 are the player inventory;
     * INV_END 49 is exclusive.
     */
    private static final int MACHINE_SLOTS = PrecisionAssemblerBlockEntity.SLOT_COUNT; // 9 + 4
    private static final int INV_START = MACHINE_SLOTS;
    private static final int INV_END = 49;

    @Nullable
    private final PrecisionAssemblerBlockEntity blockEntity;
    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side ctor: local placeholder handlers and data, filled by menu sync. */
    public PrecisionAssemblerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, null, clientItems(), new SimpleContainerData(PrecisionAssemblerBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    /** Server-side ctor: bind straight to the block entity's live handlers and sync data. */
    public PrecisionAssemblerMenu(int containerId, Inventory inventory, PrecisionAssemblerBlockEntity be) {
        this(containerId, inventory, be, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private PrecisionAssemblerMenu(int containerId, Inventory inventory,
                                   @Nullable PrecisionAssemblerBlockEntity be,
                                   IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(PrecisionAssemblerRegistry.MENU.get(), containerId);
        this.blockEntity = be;
        this.access = access;
        this.data = data;

        int[][] positions = AssemblerLayout.slotPositions();
        // Menu index i is handler slot i, so quickMoveStack can use the block entity's slot
        // constants directly.
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, positions[i][0], positions[i][1]));
        }

        // Main storage + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 fill menu slots 13–39, and the hotbar indices 0–8 come
                // last as menu slots 40–48.
                addSlot(new Slot(inventory, 9 + row * 9 + col,
                        TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        addDataSlots(data);
    }

    private static ItemStackHandler clientItems() {
        // Applies the same slot validity as the server handler, so client-side placement agrees
        // with the server.
        return new ItemStackHandler(PrecisionAssemblerBlockEntity.SLOT_COUNT) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return PrecisionAssemblerBlockEntity.isValidForSlot(slot, stack);
            }
        };
    }

    // --- synced readouts ---

    public int getProgress() {
        return data.get(PrecisionAssemblerBlockEntity.DATA_PROGRESS);
    }

    public int getMaxProgress() {
        return data.get(PrecisionAssemblerBlockEntity.DATA_MAX_PROGRESS);
    }

    public int getTankAmount() {
        return data.get(PrecisionAssemblerBlockEntity.DATA_TANK);
    }

    public int getEnergy() {
        // Rejoins the two synced energy parts at indices 3 and 4.
        return ContainerDataInts.get(data, PrecisionAssemblerBlockEntity.DATA_ENERGY);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client blockEntity is null, so the click is refused. On the server it is accepted
        // even when start declines, and the StartResult is not used here.
        if (id == BUTTON_START && blockEntity != null) {
            blockEntity.start();
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, PrecisionAssemblerRegistry.PRECISION_ASSEMBLER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots empty into the player inventory, searched from the end so the hotbar fills
        // first. Player stacks go to unit-in if they are phase containers, to the battery slot if
        // they are energy items, and otherwise to the grid. A phase container that doesn't fit
        // unit-in is not tried in the grid.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, original);
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            if (!moveItemStackTo(stack, PrecisionAssemblerBlockEntity.SLOT_UNIT_IN,
                    PrecisionAssemblerBlockEntity.SLOT_UNIT_IN + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, PrecisionAssemblerBlockEntity.SLOT_BATTERY,
                    PrecisionAssemblerBlockEntity.SLOT_BATTERY + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, PrecisionAssemblerBlockEntity.GRID_SIZE, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, and returning an empty stack ends the repeated
        // shift-click transfer.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }
}
