/*
 * Builds the launcher's app list as the class initializes: each constant calls register, which
 * files the app under its id in the "bribevan" namespace in an insertion-ordered map, and get and
 * all read that map afterwards.
 */
package com.bribevan.terminal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Registry of the terminal's launcher apps, kept in registration order.
 */
public final class TerminalApps {

    /**
     * Must stay declared above the app constants, since static initializers run in source order
     * and register would otherwise find the map null.
     */
    private static final Map<ResourceLocation, TerminalApp> APPS = new LinkedHashMap<>();

    public static final TerminalApp ABOUT = register("about", gui("app_about"), true);

    public static final TerminalApp TUTORIAL = register("tutorial", gui("app_tutorial"), true);

    public static final TerminalApp SKILL_TREE = register("skill_tree", gui("app_skill_tree"), false);

    public static final TerminalApp ENDER_CHEST = register("ender_chest", gui("app_ender_chest"), false);

    public static final TerminalApp MUSIC = register("music", gui("app_music"), false);

    public static final TerminalApp FREQ_TRANSMITTER = register("freq_transmitter", gui("app_freq_transmitter"), false);

    private TerminalApps() {}

    private static TerminalApp register(String name, ResourceLocation icon, boolean preinstalled) {
        TerminalApp app = new TerminalApp(
                ResourceLocation.fromNamespaceAndPath("bribevan", name),
                icon,
                preinstalled);
        // A repeated name throws during class initialization, so no app ever replaces another.
        TerminalApp prev = APPS.putIfAbsent(app.id(), app);
        if (prev != null) {
            throw new IllegalStateException("Duplicate terminal app: " + app.id());
        }
        return app;
    }

    public static Optional<TerminalApp> get(ResourceLocation id) {
        // Unknown ids give an empty Optional.
        return Optional.ofNullable(APPS.get(id));
    }

    /** All apps in registration order. */
    public static Collection<TerminalApp> all() {
        // Read-only view in registration order, so ABOUT comes first and FREQ_TRANSMITTER last.
        return Collections.unmodifiableCollection(APPS.values());
    }

    /** Location of a terminal GUI texture by file name (without extension). */
    public static ResourceLocation gui(String name) {
        // For example, gui("app_music") gives bribevan:textures/gui/terminal/app_music.png.
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/terminal/" + name + ".png");
    }
}
