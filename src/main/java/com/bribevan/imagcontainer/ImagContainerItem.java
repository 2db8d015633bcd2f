/*
 * Block item that remembers a fluid capacity and adds a grey tooltip line built from the stored
 * amount and that capacity. The amount is read from the stack's STORED_FLUID component.
 */
package com.bribevan.imagcontainer;

import com.bribevan.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

// Block item that carries its stored fluid in the STORED_FLUID component.
public class ImagContainerItem extends BlockItem {

    private final int capacity;

    public ImagContainerItem(Block block, Properties properties) {
        // Defaults to the medium container's capacity of 50,000, while the large item's
        // constructor passes its own capacity.
        this(block, properties, ImagContainerBlockEntity.CAPACITY);
    }

    public ImagContainerItem(Block block, Properties properties, int capacity) {
        super(block, properties);
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public static int storedAmount(ItemStack stack) {
        // A stack without the component reads as SimpleFluidContent.EMPTY, so an unfilled item
        // reports 0.
        return stack.getOrDefault(ModDataComponents.STORED_FLUID.get(), SimpleFluidContent.EMPTY).getAmount();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Uses this item's capacity rather than a block entity's, so the tooltip works for stacks
        // that are not placed.
        tooltip.add(ImagContainerBlock.contents(storedAmount(stack), capacity)
                .withStyle(ChatFormatting.GRAY));
    }
}
