package com.bribevan.compat.jei;

import com.bribevan.metalformer.MetalFormerMode;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * One Metal Former display: the mode, the inputs it accepts, the output, the time
 * and energy cost, and whether the recipe comes from smelting.
 */
public record MetalFormerDisplay(
        MetalFormerMode mode,
        List<ItemStack> inputs,
        ItemStack output,
        int time,
        int energy,
        boolean fromSmelting) {
}
