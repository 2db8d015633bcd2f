package com.bribevan.client.screen.terminal;

import com.bribevan.client.music.MusicScreen;
import com.bribevan.client.screen.developer.DeveloperTextures;
import com.bribevan.client.tutorial.TutorialScreen;
import com.bribevan.network.OpenMusicPayload;
import com.bribevan.terminal.TerminalApp;
import com.bribevan.terminal.TerminalApps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * App surface registry — one {@link View} per {@link TerminalApps} id, holding the opener, icon
 * and label.
 *
 * <p>An opener receives the open terminal and returns the Screen to open, or {@code null} when
 * the app opens no screen of its own.
 */
public final class TerminalAppViews {
    public record View(Function<Screen, Screen> opener, Supplier<ResourceLocation> icon,
                       Supplier<Component> label) {}

    /**
     * Apps are keyed by app id. Registering a second view for the same id replaces the first.
     */
    private static final Map<ResourceLocation, View> VIEWS = new HashMap<>();

    static {
        // Each screen constructor takes the parent screen, so it fits the Function<Screen, Screen>
        // opener.
        register(TerminalApps.ABOUT, AboutAppScreen::new);
        register(TerminalApps.TUTORIAL, TutorialScreen::new);
        register(TerminalApps.SKILL_TREE, SkillTreeAppScreen::new);
        register(TerminalApps.ENDER_CHEST, EnderChestAppOpener::open);
        register(TerminalApps.MUSIC, terminal -> {
            // The parent is stored before the request is sent, so it is already set when the music
            // screen opens.
            MusicScreen.setPendingParent(terminal);
            PacketDistributor.sendToServer(new OpenMusicPayload());
            // The terminal stays open; it is remembered as the music screen's parent.
            return terminal;
        });
        register(TerminalApps.FREQ_TRANSMITTER, FreqTransmitterAppOpener::open);
    }

    private TerminalAppViews() {
    }

    /** A surface using the app's own icon and title. */
    public static void register(TerminalApp app, Function<Screen, Screen> opener) {
        // The icon id is read once, at registration. The texture lookup runs each time the
        // supplier is called.
        ResourceLocation icon = app.icon();
        register(app, new View(opener, () -> DeveloperTextures.linear(icon), app::title));
    }

    public static void register(TerminalApp app, View view) {
        VIEWS.put(app.id(), view);
    }

    public static Optional<View> get(TerminalApp app) {
        // Empty when no view has been registered for this app's id.
        return Optional.ofNullable(VIEWS.get(app.id()));
    }
}
