/*
 * Links the tube's five machine slots and the player's inventory into one container menu, and
 * reads machine status from synced ContainerData. The server constructor uses the block entity's
 * live handler and data. The client constructor builds a local handler with the same validity
 * rules and an empty data array that addDataSlots fills from the server. Shift-clicking routes
 * stacks between the machine slots and the player inventory by item type.
 */
package com.bribevan.imagtube;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;

import java.util.Optional;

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
 * Imag-tube menu with two factories (server: block entity + block-position
 * access; client: position decoded from the buffer).
 * Shift-click: player inventory <-> battery-or-container, else input;
 * output + unit-out are take-only.
 */
public class ImagTubeMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices: 0..4 are the machine slots, 5..31 the main player inventory and 32..40
     * the hotbar, so INV_END (41) is exclusive.
     */
    private static final int MACHINE_SLOTS = 5;
    private static final int INV_START = MACHINE_SLOTS;
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final Level level;

    /**
     * Client factory. The block position must be the first value in the buffer. It only feeds the
     * stillValid check.
     */
    public ImagTubeMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, clientItems(inventory.player.level()), new SimpleContainerData(ImagTubeBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    public ImagTubeMenu(int containerId, Inventory inventory, ImagTubeBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private ImagTubeMenu(int containerId, Inventory inventory, IItemHandler items,
                         ContainerData data, ContainerLevelAccess access) {
        super(ImagTubeRegistry.MENU.get(), containerId);
        this.access = access;
        this.data = data;
        this.level = inventory.player.level();

        int[][] positions = ImagTubeLayout.slotPositions();
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, positions[i][0], positions[i][1]));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 hold the three main rows, and 0..8 are the hotbar
                // added below.
                addSlot(new Slot(inventory, 9 + row * 9 + col,
                        TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }
        // Registers every data channel so the server's values get copied into the client's
        // SimpleContainerData.
        addDataSlots(data);
    }

    /**
     * The client mirror applies the same slot validity rules, so client-side placement predictions
     * agree with the server.
     */
    private static ItemStackHandler clientItems(Level level) {
        return new ItemStackHandler(MACHINE_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return ImagTubeBlockEntity.isValidForSlot(level, slot, stack);
            }
        };
    }

    public ImagTubeBlockEntity.State getState() {
        return ImagTubeBlockEntity.State.byId(data.get(ImagTubeBlockEntity.DATA_STATE));
    }

    public int getTankAmount() {
        return data.get(ImagTubeBlockEntity.DATA_TANK);
    }

    public int getProgress() {
        return data.get(ImagTubeBlockEntity.DATA_PROGRESS);
    }

    public int getMaxProgress() {
        return data.get(ImagTubeBlockEntity.DATA_MAX_PROGRESS);
    }

    public int getNeeded() {
        return data.get(ImagTubeBlockEntity.DATA_NEEDED);
    }

    public int getEnergy() {
        // Energy needs two channels. ContainerDataInts.get joins DATA_ENERGY and the channel after
        // it.
        return ContainerDataInts.get(data, ImagTubeBlockEntity.DATA_ENERGY);
    }

    /** The recipe for the stack in the input slot (works on server and client alike). */
    public Optional<ImagTransmutationRecipe> currentRecipe() {
        return ImagTubeBlockEntity.findRecipe(level, slots.get(ImagTubeBlockEntity.SLOT_INPUT).getItem())
                .map(h -> h.value());
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the stored position is no longer the tube, or the
        // player is out of range.
        return stillValid(access, player, ImagTubeRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < MACHINE_SLOTS) {
            // Passing true fills from the end of the range, so stacks leaving the machine go to
            // the hotbar first.
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, original);
        } else if (ImagFusorBlockEntity.isPhaseContainer(stack)) {
            // Phase containers are tested first, so an item that is also an energy item goes only
            // to unit-in. A failed move returns without trying other slots.
            if (!moveItemStackTo(stack, ImagTubeBlockEntity.SLOT_UNIT_IN, ImagTubeBlockEntity.SLOT_UNIT_IN + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, ImagTubeBlockEntity.SLOT_BATTERY, ImagTubeBlockEntity.SLOT_BATTERY + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, ImagTubeBlockEntity.SLOT_INPUT, ImagTubeBlockEntity.SLOT_INPUT + 1, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the repeated shift-click loop.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }
}
