// Stand-in for the host (Minecraft): the client's connection, knowing the server's levels.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Set<ResourceKey<Level>> levels;

    public ClientPacketListener(Set<ResourceKey<Level>> levels) { this.levels = levels; }
    public Set<ResourceKey<Level>> levels() { return levels; }
}
