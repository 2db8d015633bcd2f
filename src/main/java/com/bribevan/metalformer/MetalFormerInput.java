package com.bribevan.metalformer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/** Single-item recipe input with the formation mode currently selected on the block. */
public record MetalFormerInput(ItemStack stack, MetalFormerMode mode) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        // Only index 0 holds the stack. Every other index reads as empty, which is consistent with
        // size 1.
        return index == 0 ? stack : ItemStack.EMPTY;
    }

    @Override
    public int size() {
        return 1;
    }
}
