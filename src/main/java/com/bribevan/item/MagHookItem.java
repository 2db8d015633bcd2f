/*
 * Using the item launches a MagHookEntity from the player, on the server only. One hook is
 * consumed on both sides; consume leaves the stack unchanged for players with infinite materials.
 */
package com.bribevan.item;

import com.bribevan.entity.MagHookEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Throws a magnetic hook that sticks to the first block it meets. */
public class MagHookItem extends Item {

    public MagHookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            MagHookEntity.launch(player);
        }
        // Consumed whether or not the launch succeeded; launch returns nothing here that could be
        // checked.
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
