// Stand-in for the host (Minecraft): bone meal, which grows what it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    // No block of the stand-in accepts bone meal, so nothing ever grows and the stack is kept.
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        return false;
    }
}
