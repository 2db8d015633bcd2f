package com.bribevan.assembler;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;

/**
 * Logic chip item whose tooltip names the item it is made for.
 */
public class LogicChipItem extends Item {
    /** The item this chip is made for; shown in the tooltip. */
    private final Supplier<? extends ItemLike> target;

    public LogicChipItem(Item.Properties properties, Supplier<? extends ItemLike> target) {
        super(properties);
        // Kept as a supplier so the target can be registered after this item is constructed.
        this.target = target;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The target is resolved on every tooltip build.
        tooltip.add(Component.translatable("tooltip.bribevan.logic_chip.for",
                target.get().asItem().getDescription()).withStyle(ChatFormatting.GRAY));
    }
}
