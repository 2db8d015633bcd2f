package com.bribevan.terminal;

import com.bribevan.network.DataSync;
import com.bribevan.registry.ModAttachments;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Facade over {@link TerminalData} for "what can this player do with the terminal" decisions.
 * Creative players always pass the installation gate.
 *
 * {@link #isInstalled} gates the terminal, {@link #hasApp} gates a specific app. Writes go through
 * {@link #setInstalled} and {@link #setApp}, which sync the new state to the client.
 */
public final class TerminalAccess {

    private TerminalAccess() {}

    /** True if the player may use the terminal: creative bypass, or the installed flag is set. */
    public static boolean isInstalled(Player player) {
        // The creative bypass applies here only. hasApp and the stored flag ignore game mode.
        return player.isCreative() || TerminalData.get(player).installed();
    }

    /** The player's raw installed flag, without the creative bypass. */
    public static boolean hasInstalledFlag(Player player) {
        return TerminalData.get(player).installed();
    }

    /** Writes the install flag and syncs it. Does not verify any cost. */
    public static void setInstalled(ServerPlayer player, boolean installed) {
        set(player, TerminalData.get(player).withInstalled(installed));
    }

    /** True if the player may use this app. Built-ins always count as installed. */
    public static boolean hasApp(Player player, TerminalApp app) {
        // No install check here. Callers gate on isInstalled separately, as EnderChestApp.canUse
        // does.
        return TerminalData.get(player).hasApp(app);
    }

    /** The apps this player has, in {@link TerminalApps#all} order. Built-ins are always included. */
    public static List<TerminalApp> installedApps(Player player) {
        TerminalData data = TerminalData.get(player);
        // The filter goes through data.hasApp, so built-ins are always listed. Stored ids with no
        // registered app never appear.
        return TerminalApps.all().stream().filter(data::hasApp).toList();
    }

    /** Adds or removes the app and syncs. Built-ins cannot be added or removed. Returns whether the
     *  state changed. */
    public static boolean setApp(ServerPlayer player, TerminalApp app, boolean present) {
        TerminalData data = TerminalData.get(player);
        // Built-ins are rejected because hasApp treats them as present regardless of the set. An
        // unchanged state returns false without a write or sync.
        if (app.preinstalled() || data.apps().contains(app.id()) == present) {
            return false;
        }
        set(player, data.withApp(app.id(), present));
        return true;
    }

    private static void set(ServerPlayer player, TerminalData data) {
        // The attachment is replaced before syncing, since the sync is given only the player.
        player.setData(ModAttachments.TERMINAL_DATA, data);
        DataSync.sendTerminal(player);
    }
}
