/*
 * Handles use of the foundry item on a block. It asks SmeltingFoundryStructure.checkPlacement
 * whether the footprint fits and reports any problem to the player. On the server, it then asks
 * SmeltingFoundryStructure.build to place the controller and parts, plays a sound and uses up one
 * item. The client only predicts success and never builds.
 */
package com.bribevan.foundry;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * The single placeable item. Using it validates the footprint via
 * {@link SmeltingFoundryStructure#checkPlacement} and, on success, swaps in the block footprint
 * (controller + parts). One item is consumed on a successful build.
 */
public class SmeltingFoundryItem extends Item {

    public SmeltingFoundryItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // BlockPlaceContext gives the position a block would occupy: the clicked block if it can
        // be replaced, otherwise the neighbour on the clicked face.
        BlockPos controller = new BlockPlaceContext(context).getClickedPos();
        // Opposite of the player's look direction, so the controller faces back toward the player.
        Direction facing = context.getHorizontalDirection().getOpposite();

        Optional<Component> problem = SmeltingFoundryStructure.checkPlacement(
                level, controller, facing, player, stack);
        if (problem.isPresent()) {
            // The message goes to the action bar (the true flag), and only from the server, so it
            // is not shown twice.
            if (!level.isClientSide && player != null) {
                player.displayClientMessage(problem.get(), true);
            }
            return InteractionResult.FAIL;
        }
        // The client stops here with SUCCESS to play the hand swing; all world changes stay on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // build can still refuse after the check passes; in that case nothing is consumed and no
        // sound plays.
        if (!SmeltingFoundryStructure.build(level, controller, facing, player)) {
            player.displayClientMessage(
                    Component.translatable("message.bribevan.smelting_foundry.no_permission"), true);
            return InteractionResult.FAIL;
        }
        level.playSound(null, controller, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1f, 1f);
        stack.consume(1, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bribevan.smelting_foundry.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
