package com.bribevan.music;

import com.bribevan.registry.ModMenus;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The MUSIC player's disc rack: 18 disc slots over the player's {@link MusicData}, then the
 * player inventory and hotbar, placed as {@link MusicLayout} draws them.
 */
public class MusicMenu extends AbstractContainerMenu {
    public static final Component TITLE = TerminalApps.MUSIC.title();

    private static final int RACK_END = MusicData.SIZE;
    private static final int INV_END = RACK_END + 36;

    /** Client side: an empty rack, filled by the server's slot updates. */
    public MusicMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new MusicData());
    }

    public MusicMenu(int containerId, Inventory inventory, MusicData rack) {
        super(ModMenus.MUSIC.get(), containerId);
        for (int i = 0; i < MusicData.SIZE; i++) {
            // The rack decides what fits: one disc per slot.
            addSlot(new Slot(rack, i, slotX(i % 9), MusicLayout.DISC_Y + (i / 9) * MusicLayout.PITCH) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return container.canPlaceItem(getContainerSlot(), stack);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, slotX(col),
                        MusicLayout.INV_Y + row * MusicLayout.PITCH));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, slotX(col), MusicLayout.HOTBAR_Y));
        }
    }

    private static int slotX(int col) {
        return MusicLayout.GRID_X + col * MusicLayout.PITCH;
    }

    @Override
    public boolean stillValid(Player player) {
        return TerminalAccess.isInstalled(player) && TerminalAccess.hasApp(player, TerminalApps.MUSIC);
    }

    /** Shift-click moves discs only: rack to inventory, or inventory to the first free rack slot. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (!MusicData.isDisc(stack)) {
            return ItemStack.EMPTY;
        }
        ItemStack original = stack.copy();
        boolean moved = index < RACK_END
                ? moveItemStackTo(stack, RACK_END, INV_END, true)
                : moveItemStackTo(stack, 0, RACK_END, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return original;
    }
}
