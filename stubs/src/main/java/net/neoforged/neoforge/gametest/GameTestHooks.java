// Stand-in for the host (NeoForge): whether the server runs game tests.
package net.neoforged.neoforge.gametest;

public class GameTestHooks {
    private static boolean gametestServer = Boolean.getBoolean("neoforge.gameTestServer");

    public static boolean isGametestServer() {
        return gametestServer;
    }
}
