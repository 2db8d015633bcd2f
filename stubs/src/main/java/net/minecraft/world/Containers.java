// Stand-in for the host (Minecraft): drops container contents into the level as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    // Spawns the whole stack as one item entity near the given corner and empties the stack.
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.copyAndClear());
        level.addFreshEntity(entity);
    }
}
