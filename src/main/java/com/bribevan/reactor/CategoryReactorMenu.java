/*
 * Container menu for the reactor screen: one factor slot plus the player's inventory, with the
 * tank amount, status and energy synced through four data slots. The server constructor reads live
 * values from the block entity. The client constructor is built from the network buffer and uses a
 * local slot handler and plain data that the sync fills in. The activate button acts only in the
 * server's copy, because the client copy has no block entity.
 */
package com.bribevan.reactor;

import com.bribevan.energy.ContainerDataInts;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
 * Slot index map:
 * <pre>
 *   0      factor slot (machine)       at (80, 46)
 *   1..27  player inventory rows 0-2   at (8, 100)
 *   28..36 player hotbar               at (8, 158)
 * </pre>
 */
public class CategoryReactorMenu extends AbstractContainerMenu {

    public static final int BUTTON_ACTIVATE = 0;

    /** {@link ContainerData} ids. The energy value takes two slots via {@link ContainerDataInts}. */
    public static final int DATA_TANK = 0;
    public static final int DATA_STATUS = 1;
    public static final int DATA_ENERGY = 2;
    /**
     * Four slots: tank, status, and two for energy starting at DATA_ENERGY.
     */
    public static final int DATA_COUNT = 4;

    public static final int FACTOR_X = 80;
    public static final int FACTOR_Y = 46;
    public static final int INV_Y = 100;

    private static final int MACHINE_SLOTS = 1;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * Exclusive end: 1 + 36 = 37, so the player's slots are menu indices 1 through 36.
     */
    private static final int INV_END = INV_START + 36;

    @Nullable
    private final CategoryReactorBlockEntity blockEntity;
    private final ContainerLevelAccess access;
    private final ContainerData data;

    public CategoryReactorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads the block position from the buffer, so whatever opens this menu must write the
        // position first.
        this(containerId, inventory, null, clientItems(), new SimpleContainerData(DATA_COUNT),
                ContainerLevelAccess.create(inventory.player.level(), buf.readBlockPos()));
    }

    public CategoryReactorMenu(int containerId, Inventory inventory, CategoryReactorBlockEntity be, Player player) {
        // The status is computed for this player, so SAME_CATEGORY reflects their own category.
        this(containerId, inventory, be, be.getItems(), serverData(be, player),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private CategoryReactorMenu(int containerId, Inventory inventory, @Nullable CategoryReactorBlockEntity be,
                                IItemHandler items, ContainerData data, ContainerLevelAccess access) {
        super(CategoryReactorRegistry.MENU.get(), containerId);
        this.blockEntity = be;
        this.access = access;
        this.data = data;

        addSlot(new SlotItemHandler(items, 0, FACTOR_X, FACTOR_Y));
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory indices 9 to 35 are the three main rows, with index = 9 + row * 9 +
                // col and 18 pixels between slots.
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Inventory indices 0 to 8 are the hotbar, drawn at y 158 and mapped to menu slots 28
            // to 36.
            addSlot(new Slot(inventory, col, 8 + col * 18, 158));
        }
        // On the client, the SimpleContainerData is filled in from the server's values through
        // these slots.
        addDataSlots(data);
    }

    private static ItemStackHandler clientItems() {
        return new ItemStackHandler(MACHINE_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return CategoryReactorBlockEntity.isFactor(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
    }

    private static ContainerData serverData(CategoryReactorBlockEntity be, Player player) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    // At most 30,000, since that is the tank's capacity.
                    case DATA_TANK -> be.getTank().getFluidAmount();
                    case DATA_STATUS -> be.statusFor(player).ordinal();
                    // Energy can reach 500,000, so it is sent as two parts, relative indices 0 and
                    // 1, and rejoined by ContainerDataInts.get in getEnergyAmount.
                    case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(be.getEnergy().getEnergyStored(), index - DATA_ENERGY);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public int getTankAmount() {
        return data.get(DATA_TANK);
    }

    public int getEnergyAmount() {
        return ContainerDataInts.get(data, DATA_ENERGY);
    }

    public CategoryReactorBlockEntity.Status getStatus() {
        return CategoryReactorBlockEntity.Status.byId(data.get(DATA_STATUS));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client menus have no block entity, so they never act on button clicks.
        if (blockEntity == null || id != BUTTON_ACTIVATE) {
            return false;
        }
        CategoryReactorBlockEntity.Status result = blockEntity.tryActivate(player);
        if (result != CategoryReactorBlockEntity.Status.READY) {
            // Tell the player why the activation was refused.
            player.displayClientMessage(Component.translatable(result.translationKey()), true);
        }
        // Returns true even when activation is refused, because the click itself was handled.
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, CategoryReactorRegistry.CONTROLLER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // The factor slot empties into the player's slots, filling from the last one backwards.
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (CategoryReactorBlockEntity.isFactor(stack)) {
            if (!moveItemStackTo(stack, 0, MACHINE_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 28) {
            if (!moveItemStackTo(stack, 28, INV_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, INV_START, 28, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, so returning empty tells the caller to stop
        // repeating the move.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }
}
