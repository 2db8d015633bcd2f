package com.bribevan.terminal;

import java.util.OptionalInt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The terminal's Ender Chest app: opens the player's own Ender Chest inventory as a remote container
 * from anywhere. Access requires an installed terminal carrying the app.
 */
public final class EnderChestApp {

    /**
     * Both the open and close sounds use this fixed volume; only the pitch varies.
     */
    private static final float VOLUME = 0.4F;

    private EnderChestApp() {}

    /** True iff the player can use the app right now (terminal installed + app present). */
    public static boolean canUse(Player player) {
        // Creative mode bypasses only the install gate. The app itself must still be present.
        return TerminalAccess.isInstalled(player) && TerminalAccess.hasApp(player, TerminalApps.ENDER_CHEST);
    }

    /** Opens the Ender Chest app. Returns whether the menu actually opened. */
    public static boolean open(ServerPlayer player) {
        // Checked on every open, so a removed app or uninstalled terminal refuses here rather than
        // in the menu.
        if (!canUse(player)) {
            return false;
        }
        OptionalInt opened = player.openMenu(
                new SimpleMenuProvider(
                        // Read the live ender chest at open time so this always reflects the player now.
                        (id, inv, p) -> new RemoteEnderChestMenu(id, inv, p.getEnderChestInventory()),
                        Component.translatable("container.enderchest")));
        // openMenu returns empty when no menu was opened, so the sound plays only on success.
        if (opened.isPresent()) {
            playOnly(player, SoundEvents.ENDER_CHEST_OPEN);
        }
        return opened.isPresent();
    }

    /** Plays a block sound to ONLY this player (a remote peek, not a world sound near the chest). */
    private static void playOnly(ServerPlayer player, SoundEvent sound) {
        // With no connection there is nobody to send the packet to, so skip silently.
        if (player.connection == null) return;
        // Sent at the player's own position. Pitch is nextFloat() in [0,1) × 0.1 + 0.9, so it
        // falls in [0.9, 1.0).
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.BLOCKS, player.getX(), player.getY(), player.getZ(),
                VOLUME, player.getRandom().nextFloat() * 0.1F + 0.9F, player.getRandom().nextLong()));
    }

    /** A 3-row generic chest over the player's Ender Chest inventory with personal chest sounds. */
    public static final class RemoteEnderChestMenu extends ChestMenu {
        RemoteEnderChestMenu(int id, Inventory playerInventory, Container enderChest) {
            // 3 rows × 9 = 27 slots, matching GENERIC_9x3. The menu type and row count must agree.
            super(MenuType.GENERIC_9x3, id, playerInventory, enderChest, 3);
        }

        @Override
        public void removed(Player player) {
            super.removed(player);
            // removed also runs client-side, and only a ServerPlayer has a connection to play the
            // sound on.
            if (player instanceof ServerPlayer sp) {
                playOnly(sp, SoundEvents.ENDER_CHEST_CLOSE);
            }
        }
    }
}
