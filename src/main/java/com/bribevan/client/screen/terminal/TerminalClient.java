/*
 * On each client tick, advances the music player, then handles the terminal key: it opens
 * TerminalScreen when a player exists, no screen is open and the terminal is installed, and
 * otherwise shows a not-installed message.
 */
package com.bribevan.client.screen.terminal;

import com.bribevan.client.ModKeys;
import com.bribevan.client.music.MusicPlayer;
import com.bribevan.terminal.TerminalAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side terminal entry input. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class TerminalClient {
    private TerminalClient() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        MusicPlayer.tick();
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Every queued press is drained in this tick. Presses while there is no player or a screen
        // is open are thrown away, not kept for later, and once setScreen runs the later presses
        // in the same tick hit that check.
        while (ModKeys.OPEN_TERMINAL.consumeClick()) {
            if (player == null || mc.screen != null) {
                continue;
            }
            if (TerminalAccess.isInstalled(player)) {
                mc.setScreen(new TerminalScreen());
            } else {
                player.displayClientMessage(Component.translatable("bribevan.terminal.not_installed"), false);
            }
        }
    }
}
