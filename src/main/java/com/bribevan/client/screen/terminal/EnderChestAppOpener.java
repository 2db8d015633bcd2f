package com.bribevan.client.screen.terminal;

import com.bribevan.network.OpenEnderChestPayload;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * {@link TerminalAppViews} opener for the ender chest app: asks the server to open the ender
 * chest and returns no screen of its own.
 */
final class EnderChestAppOpener {
    private EnderChestAppOpener() {
    }

    static Screen open(Screen terminal) {
        PacketDistributor.sendToServer(new OpenEnderChestPayload());
        // Returning null means the caller opens no screen. Only the request to the server happens
        // here.
        return null;
    }
}
