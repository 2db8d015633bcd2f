package com.bribevan;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.HostLauncher;

/**
 * The mod started once per test run by the host launcher, the way the game starts it; each test
 * takes a fresh player.
 */
public final class Host {

    private static HostLauncher launcher;

    private Host() {
    }

    public static synchronized HostLauncher get() {
        if (launcher == null) {
            try {
                launcher = HostLauncher.start();
            } catch (Exception e) {
                throw new IllegalStateException("the mod did not start", e);
            }
        }
        return launcher;
    }

    /** A new player logged in with fresh data (the previous one logs out). */
    public static ServerPlayer freshPlayer() {
        return get().newPlayer();
    }

    /** Runs a typed command as the player; returns what it and the chat said. */
    public static List<String> command(String line) {
        return get().run(line);
    }

    public static void tick(int ticks) {
        get().tick(ticks);
    }

    /** Holds a key down for one client tick (and the server tick with it). */
    public static void press(KeyMapping key) {
        key.setDown(true);
        tick(1);
    }

    public static void release(KeyMapping key) {
        key.setDown(false);
        tick(1);
    }
}
