/*
 * Opens the MUSIC menu for a player on the server after checking that the terminal and its app are
 * installed.
 */
package com.bribevan.music;

import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class MusicActions {
    private MusicActions() {
    }

    /** Opens the MUSIC player if the terminal and the app are installed; otherwise tells the player. */
    public static boolean open(ServerPlayer player) {
        if (!TerminalAccess.isInstalled(player) || !TerminalAccess.hasApp(player, TerminalApps.MUSIC)) {
            // The true flag shows the message as an overlay above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("bribevan.terminal.app.music.not_installed"), true);
            return false;
        }
        // The menu is built on the player's own MusicData attachment, so changes in the menu
        // change the stored collection.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new MusicMenu(id, inventory, MusicData.get(p)),
                MusicMenu.TITLE
        ));
        return true;
    }
}
