/*
 * Holds a single TerminalApp fixed at construction and installs it on use. The check runs on both
 * sides, while only the server writes the app. ItemStack.consume leaves the stack unchanged for
 * players with infinite materials.
 */
package com.bribevan.item;

import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApp;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Installs one terminal app. Needs the terminal, and is kept when the app is already there. */
public class AppChipItem extends Item {

    private final TerminalApp app;

    public AppChipItem(TerminalApp app, Properties properties) {
        super(properties);
        this.app = app;
    }

    public TerminalApp app() {
        return app;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!TerminalAccess.isInstalled(player) || TerminalAccess.hasApp(player, app)) {
            // Failing keeps the chip, whether the terminal is missing or the app is already
            // installed.
            return InteractionResultHolder.fail(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            TerminalAccess.setApp(serverPlayer, app, true);
        }
        // Runs on both sides, so the client's stack shrinks alongside the server's.
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
