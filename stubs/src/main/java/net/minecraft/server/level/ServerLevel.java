// Stand-in for the host (Minecraft): the server side of a level, tied to its server, with random ticks and the block changes
// the host sends to clients.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<BlockPos> randomTicking = new HashSet<>();
    // Blocks changed with the clients flag since the host last sent them.
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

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
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!super.setBlock(pos, state, flags, recursionLeft)) return false;
        if (getBlockState(pos).isRandomlyTicking()) randomTicking.add(pos.immutable());
        else randomTicking.remove(pos);
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        changedBlocks.add(pos.immutable());
    }

    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> out = List.copyOf(changedBlocks);
        changedBlocks.clear();
        return out;
    }

    // The host's random ticks: 3 random blocks a tick in each 16x16x16 section, so each ticking block has 3 chances in 4096.
    @Override
    public void tick() {
        for (BlockPos pos : List.copyOf(randomTicking)) {
            BlockState state = getBlockState(pos);
            if (random.nextInt(4096) < 3 && state.isRandomlyTicking()) state.randomTick(this, pos, random);
        }
        super.tick();
    }

    public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }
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
