// Stand-in for the host (Minecraft): the client settings a player connects with.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, false, false); }
}
