// Stand-in for the host (Minecraft): a fixed set of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int LARGE_MAX_STACK_SIZE = 99;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();

    default int getMaxStackSize() {
        return LARGE_MAX_STACK_SIZE;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player) {
        return stillValidBlockEntity(be, player, 8.0F);
    }

    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player, float distance) {
        if (be.getLevel() == null || be.getLevel().getBlockEntity(be.getBlockPos()) != be) return false;
        // Measures from the player's position to the block centre; Minecraft checks reach to the
        // block with the player's interaction range plus this margin.
        return player.distanceToSqr(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5) <= (double) (distance * distance);
    }
}
