package com.bribevan.terminal;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A single app in the terminal launcher: its id, its icon texture, and whether it is built in.
 */
public record TerminalApp(ResourceLocation id, ResourceLocation icon, boolean preinstalled) {

    /** Translation key for the app's caption. */
    public String titleKey() {
        // Only the path is used, e.g. bribevan:ender_chest →
        // bribevan.terminal.app.ender_chest.
        return "bribevan.terminal.app." + id.getPath();
    }

    public Component title() {
        return Component.translatable(titleKey());
    }
}
