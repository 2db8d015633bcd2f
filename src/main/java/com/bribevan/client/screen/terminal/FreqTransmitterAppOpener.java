package com.bribevan.client.screen.terminal;

import com.bribevan.client.FreqTransmitterMode;

import net.minecraft.client.gui.screens.Screen;

/**
 * {@link TerminalAppViews} opener for the frequency transmitter app: starts
 * {@link FreqTransmitterMode} and returns no screen of its own.
 */
final class FreqTransmitterAppOpener {
    private FreqTransmitterAppOpener() {
    }

    static Screen open(Screen terminal) {
        FreqTransmitterMode.start();
        // Returning null means the caller opens no screen. The mode runs with no screen of its
        // own.
        return null;
    }
}
