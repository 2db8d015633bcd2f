// Stand-in for the host (Minecraft): where a menu sends its changed slots and ints.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
