/*
 * Places the reactor structure when used on a block. CategoryReactorStructure checks the spot
 * first, and only a passing check followed by a successful server-side build consumes one item and
 * plays the placement sound. Failures are shown to the player as action-bar messages.
 */
package com.bribevan.reactor;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Used on a block, checks the placement and builds the reactor structure there, consuming one item.
 */
public class CategoryReactorItem extends Item {

    public CategoryReactorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // BlockPlaceContext gives the clicked block itself if it is replaceable, otherwise the
        // neighbouring block on the clicked face.
        BlockPos base = new BlockPlaceContext(context).getClickedPos();

        Optional<Component> problem = CategoryReactorStructure.checkPlacement(level, base, player, stack);
        if (problem.isPresent()) {
            // The check runs on both sides, but only the server sends the message, so the player
            // sees it once.
            if (!level.isClientSide && player != null) {
                player.displayClientMessage(problem.get(), true);
            }
            return InteractionResult.FAIL;
        }
        // The client reports success without building; the server does the actual work.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // A false result from build is reported to the player as a permission failure.
        if (!CategoryReactorStructure.build(level, base, player)) {
            player.displayClientMessage(Component.translatable("message.bribevan.category_reactor.no_permission"), true);
            return InteractionResult.FAIL;
        }

        // The sound plays at the controller position derived from the base, not at the clicked
        // block.
        level.playSound(null, CategoryReactorStructure.controllerFromBase(base),
                SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        stack.consume(1, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bribevan.category_reactor.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
