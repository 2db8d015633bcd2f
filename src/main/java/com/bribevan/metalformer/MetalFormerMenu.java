/*
 * Container menu for the Metal Former, built in two ways. On the server it is built from the block
 * entity and shares its item handler and ContainerData. On the client it is built from a buffer
 * carrying the block position, using a fresh three-slot handler and five-int data that menu
 * synchronization then fills. Slots are the three machine slots, then 27 main-inventory slots,
 * then 9 hotbar slots. The getters decode the synced data for the screen, and mode buttons reach
 * the block entity only where one is present.
 */
package com.bribevan.metalformer;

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

/** Container for the Metal Former's slots, synchronized data and mode-selection buttons. */
public class MetalFormerMenu extends AbstractContainerMenu {
    /**
     * Button ids that clickMenuButton accepts.
     */
    public static final int BUTTON_PREVIOUS = 0;
    public static final int BUTTON_NEXT = 1;

    private static final int MACHINE_SLOTS = MetalFormerBlockEntity.SLOT_COUNT;
    /**
     * Menu indices 3 to 38 are the player's inventory; PLAYER_END is exclusive.
     */
    private static final int PLAYER_START = MACHINE_SLOTS;
    private static final int PLAYER_END = PLAYER_START + 36;

    private final @Nullable MetalFormerBlockEntity blockEntity;
    private final ContainerLevelAccess access;
    private final ContainerData data;

    public MetalFormerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client has no block entity. A local three-slot handler and five data values,
        // matching DATA_COUNT, receive the synced contents.
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOTS),
                new SimpleContainerData(5), ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    public MetalFormerMenu(int containerId, Inventory inventory, MetalFormerBlockEntity be) {
        this(containerId, inventory, be, be.getItems(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private MetalFormerMenu(int containerId, Inventory inventory, @Nullable MetalFormerBlockEntity be,
            IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(MetalFormerRegistry.MENU.get(), containerId);
        blockEntity = be;
        this.access = access;
        this.data = data;

        // Slots are added in block-entity slot order, so menu indices 0 to 2 equal SLOT_INPUT,
        // SLOT_OUTPUT and SLOT_BATTERY, which quickMoveStack relies on.
        addSlot(new SlotItemHandler(items, MetalFormerBlockEntity.SLOT_INPUT, 15, 49));
        // Players can take from the output slot but never place into it.
        addSlot(new SlotItemHandler(items, MetalFormerBlockEntity.SLOT_OUTPUT, 145, 49) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        addSlot(new SlotItemHandler(items, MetalFormerBlockEntity.SLOT_BATTERY, 44, 80) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return BatterySlot.isEnergyItem(stack);
            }
        });
        // Inventory indices 9 to 35 form the main grid; the hotbar, indices 0 to 8, follows in row
        // 3.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col,
                        TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        // Registers the five data values so that they sync to the client.
        addDataSlots(data);
    }

    /** Returns operation progress in ticks. */
    public int getProgress() {
        return data.get(0);
    }

    /** Returns operation duration in ticks. */
    public int getMaxProgress() {
        return data.get(1);
    }

    /** Returns stored energy. */
    public int getEnergy() {
        // Joins the two parts stored at indices 3 and 4.
        return ContainerDataInts.get(data, MetalFormerBlockEntity.DATA_ENERGY);
    }

    /** Returns the synchronized selected formation mode. */
    public MetalFormerMode getMode() {
        return MetalFormerMode.byId(data.get(2));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client-side menu has no block entity and returns false, and ids other than the two
        // buttons are also refused.
        if (blockEntity == null || (id != BUTTON_PREVIOUS && id != BUTTON_NEXT)) {
            return false;
        }
        MetalFormerMode mode = blockEntity.getMode();
        // The mode cycle wraps: previous from PLATE, ordinal 0, gives (0 + 4 - 1) % 4 = 3, which
        // is REFINE.
        blockEntity.setMode(id == BUTTON_NEXT ? mode.next() : mode.previous());
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots empty into the player inventory, filling from its end because the reverse
        // flag is true.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (BatterySlot.isEnergyItem(stack)) {
            if (!moveItemStackTo(stack, MetalFormerBlockEntity.SLOT_BATTERY,
                    MetalFormerBlockEntity.SLOT_BATTERY + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, MetalFormerBlockEntity.SLOT_INPUT,
                MetalFormerBlockEntity.SLOT_INPUT + 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved stops the repeated shift-click loop.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the player is out of range or the block at the position is no
        // longer a Metal Former.
        return stillValid(access, player, MetalFormerRegistry.METAL_FORMER.get());
    }
}
