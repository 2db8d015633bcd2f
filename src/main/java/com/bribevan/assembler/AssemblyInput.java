package com.bribevan.assembler;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * {@link RecipeInput} adapter for the 3x3 assembly grid.
 *
 * @param items {@link #SIZE} cells, row-major (index = row * 3 + col); empty stacks for blanks
 */
public record AssemblyInput(List<ItemStack> items) implements RecipeInput {
    public static final int SIZE = 9;

    public AssemblyInput {
        // Exactly nine cells are guaranteed, so at() and getItem() index directly.
        if (items.size() != SIZE) {
            throw new IllegalArgumentException("assembly grid must have " + SIZE + " cells, got " + items.size());
        }
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    /** Item at a 3x3 grid cell. */
    public ItemStack at(int row, int col) {
        // row and col are not checked separately: (0, 4) reads index 4, the same cell as (1, 1).
        return items.get(row * 3 + col);
    }

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        // True only when all nine stacks are empty.
        return items.stream().allMatch(ItemStack::isEmpty);
    }
}
