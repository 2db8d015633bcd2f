package com.bribevan.foodcloner;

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
 * Food Cloner container: the 12 machine slots at {@link FoodClonerLayout#slotPositions()}, then the
 * player inventory and hotbar.
 *
 *   slots 0…11  machine  (0 sample, 1–8 outputs, 9 battery, 10 unit in, 11 unit out)
 *   slots 12…38 player inventory (27)
 *   slots 39…47 hotbar (9)
 *
 * Shift-click: a machine stack moves into the player inventory; from the player inventory an
 * energy item goes into the battery slot, a phase container into the unit slot and food into the
 * sample slot.
 */
public class FoodClonerMenu extends AbstractContainerMenu {

    private static final int MACHINE_SLOTS = FoodClonerBlockEntity.SLOT_COUNT;
    private static final int INV_START = MACHINE_SLOTS;
    private static final int INV_END = INV_START + 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client constructor: no block entity exists on the client. */
    public FoodClonerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client handler mirrors the server's slot rules so client-side placement checks agree.
        this(containerId, inventory, new ItemStackHandler(MACHINE_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return FoodClonerBlockEntity.isValidForSlot(slot, stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return slot == FoodClonerBlockEntity.SLOT_SAMPLE ? 1 : super.getSlotLimit(slot);
            }
        }, new SimpleContainerData(FoodClonerBlockEntity.DATA_COUNT), buf.readBlockPos());
    }

    /** Server constructor. */
    public FoodClonerMenu(int containerId, Inventory inventory, FoodClonerBlockEntity be) {
        this(containerId, inventory, be.getItems(), be.getData(), be.getBlockPos());
    }

    private FoodClonerMenu(int containerId, Inventory inventory, IItemHandler items, ContainerData data, BlockPos pos) {
        super(FoodClonerRegistry.MENU.get(), containerId);
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.data = data;

        // Menu slot i maps to handler slot i, which quickMoveStack relies on.
        int[][] positions = FoodClonerLayout.slotPositions();
        for (int i = 0; i < MACHINE_SLOTS; i++) {
            addSlot(new SlotItemHandler(items, i, positions[i][0], positions[i][1]));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }
        addDataSlots(data);
    }

    public int getTankAmount() { return data.get(FoodClonerBlockEntity.DATA_TANK); }

    public int getEnergy() { return ContainerDataInts.get(data, FoodClonerBlockEntity.DATA_ENERGY); }

    public int getProgress() { return data.get(FoodClonerBlockEntity.DATA_PROGRESS); }

    public int getMaxProgress() { return data.get(FoodClonerBlockEntity.DATA_MAX_PROGRESS); }

    /** The sample as synced into the sample slot. */
    public ItemStack getSample() { return slots.get(FoodClonerBlockEntity.SLOT_SAMPLE).getItem(); }

    public FoodClonerBlockEntity.State getState() { return FoodClonerBlockEntity.State.byId(data.get(FoodClonerBlockEntity.DATA_STATE)); }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, FoodClonerRegistry.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, original);
        } else {
            int target = BatterySlot.isEnergyItem(stack) ? FoodClonerBlockEntity.SLOT_BATTERY
                    : ImagFusorBlockEntity.isPhaseContainer(stack) ? FoodClonerBlockEntity.SLOT_UNIT_IN
                    : FoodClonerBlockEntity.isFood(stack) ? FoodClonerBlockEntity.SLOT_SAMPLE : -1;
            if (target < 0 || !moveItemStackTo(stack, target, target + 1, false)) return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
