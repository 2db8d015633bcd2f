/*
 * Throws a silbarn when used: on the server it launches a SilbarnEntity from the player and plays
 * the throw sound, then both sides take one item off the held stack and report success.
 */
package com.bribevan.item;

import com.bribevan.entity.SilbarnEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Throws a silbarn where the player looks; it is the target Ray Barrage splits on. */
public class SilbarnItem extends Item {

    public SilbarnItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            SilbarnEntity.launch(player);
            SilbarnEntity.playThrowSound(player);
        }
        // ItemStack.consume leaves the stack untouched for a player with infinite materials, such
        // as in creative mode, so only survival players use one up.
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
