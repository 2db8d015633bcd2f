package com.bribevan.item;

import com.bribevan.terminal.TerminalAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Installs the terminal for its user and is used up; a player who has one keeps the item. */
public class TerminalInstallerItem extends Item {

    public TerminalInstallerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The stored flag, not isInstalled: creative access alone does not count as installed.
        if (TerminalAccess.hasInstalledFlag(player)) {
            return InteractionResultHolder.fail(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            TerminalAccess.setInstalled(serverPlayer, true);
        }
        stack.shrink(1);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
