// Stand-in for the host (Minecraft): a cow.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, using a bucket on this cow gives no milk.
 */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }

    @Override public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }
}
