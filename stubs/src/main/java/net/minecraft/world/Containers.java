// Stand-in for the host (Minecraft): drops container contents into the level as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
        for (ItemStack s : stacks) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
    }

    // Spawns the whole stack as one item entity near the given corner and empties the stack.
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.copyAndClear());
        level.addFreshEntity(entity);
    }
}
