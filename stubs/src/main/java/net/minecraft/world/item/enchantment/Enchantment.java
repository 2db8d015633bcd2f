// Stand-in for the host (Minecraft): an enchantment with its name, top level and the items it fits.
package net.minecraft.world.item.enchantment;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final Component description;
    private final int maxLevel;
    @Nullable
    private final TagKey<Item> supportedItems;

    public Enchantment(Component description, int maxLevel, @Nullable TagKey<Item> supportedItems) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems;
    }

    // Fits items of its tag; while tags are unbound, any damageable item.
    public boolean canEnchant(ItemStack stack) {
        return supportedItems != null && stack.is(supportedItems) || stack.isDamageableItem();
    }

    public boolean isSupportedItem(ItemStack stack) {
        return canEnchant(stack);
    }
}
