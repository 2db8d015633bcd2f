package com.bribevan.item;

import com.bribevan.registry.ModDataComponents;
import com.bribevan.registry.ModItems;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Carries one ability category (the CATEGORY component). A developer asked for that category by
 * name spends one factor to grant it.
 */
public class InductionFactorItem extends Item {

    public InductionFactorItem(Properties properties) {
        super(properties);
    }

    public static ItemStack of(ResourceLocation category) {
        ItemStack stack = new ItemStack(ModItems.INDUCTION_FACTOR.get());
        stack.set(ModDataComponents.CATEGORY.get(), category);
        return stack;
    }

    /** Empty for a factor without a category. */
    public static Optional<ResourceLocation> categoryOf(ItemStack stack) {
        return Optional.ofNullable(stack.get(ModDataComponents.CATEGORY.get()));
    }

    public static boolean has(Player player, ResourceLocation category) {
        return find(player.getInventory(), category) >= 0;
    }

    /** Takes one factor of {@code category} from anywhere in the inventory; false if there is none. */
    public static boolean consumeOne(Player player, ResourceLocation category) {
        Inventory inventory = player.getInventory();
        int slot = find(inventory, category);
        if (slot < 0) {
            return false;
        }
        inventory.getItem(slot).shrink(1);
        return true;
    }

    private static int find(Inventory inventory, ResourceLocation category) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof InductionFactorItem
                    && category.equals(categoryOf(stack).orElse(null))) {
                return i;
            }
        }
        return -1;
    }
}
