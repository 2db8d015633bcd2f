package com.bribevan.wireless;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Outcome of a wireless operation; its ordinal travels in the payloads, so the order is fixed. */
public enum WirelessResult {
    OK, NO_MATRIX, NO_NODE, NO_NETWORK, ALREADY_EXISTS, INVALID_NAME, MATRIX_NOT_WORKING,
    WRONG_PASSWORD, OUT_OF_RANGE, FULL, NOT_ENERGY_BLOCK, NOT_LINKED, NO_PERMISSION, TOO_FAR;

    public boolean ok() {
        return this == OK;
    }

    public Component message() {
        return Component.translatable("gui.bribevan.wireless.result." + name().toLowerCase(Locale.ROOT));
    }
}
