// Stand-in for the host (Minecraft): the server side of a level, tied to its server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }
    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player);
    }

    // Particles are recorded (no client renders them); returns how many players would be sent them.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        addParticle(particle, x, y, z, dx, dy, dz);
        return players().size();
    }
}
