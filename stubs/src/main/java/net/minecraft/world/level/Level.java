// Stand-in for the host (Minecraft): a level holding block states, block entities and entities in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final com.mojang.serialization.Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final GameRules gameRules = new GameRules();
    protected final WorldBorder worldBorder = new WorldBorder();
    protected final ChunkSource chunkSource = new ChunkSource(this);
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    private DamageSources damageSources;
    // The last sounds, particles and level events asked for, newest last (kept to 256).
    public final List<String> events = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override
    public boolean isClientSide() { return isClientSide; }
    @Override
    public RandomSource getRandom() { return random; }
    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }
    public abstract RecipeManager getRecipeManager();
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public ChunkSource getChunkSource() { return chunkSource; }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }
    @Override
    public long getGameTime() { return gameTime; }
    @Override
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public float getRainLevel(float partialTick) { return rainLevel; }
    public void setRainLevel(float level) { rainLevel = Math.max(0, Math.min(1, level)); }
    public boolean isRaining() { return rainLevel > 0.2F; }

    /**
     * This is always true, while Minecraft answers false outside the build height or where the
     * chunk isn't loaded.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    @Override
    public boolean hasChunk(int x, int z) { return true; }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }
    @Override
    public ChunkAccess getChunk(int x, int z) { return chunkSource.getChunk(x, z, true); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && p.getY() + 1 > top && type.isOpaque().test(e.getValue())) top = p.getY() + 1;
        }
        return top;
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Any unknown position gives plain air, even outside the build height, where Minecraft
        // gives void air.
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }
    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        // Bit 64 skips onRemove and onPlace here, while in Minecraft both still run and the bit
        // only passes isMoving as true.
        if (!isClientSide && (flags & 64) == 0) old.onRemove(this, pos, state, false);
        if (old.getBlock() != state.getBlock() || !state.hasBlockEntity()) {
            BlockEntity gone = blockEntities.remove(pos);
            if (gone != null) gone.setRemoved();
        }
        BlockEntity be = blockEntities.get(pos);
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity made = eb.newBlockEntity(pos, state);
            if (made != null) setBlockEntity(made);
        }
        if (!isClientSide && (flags & 64) == 0) state.onPlace(this, pos, old, false);
        // Bit 1 sets off no neighbour-changed calls here, unlike Minecraft, so only the shape
        // updates below reach the neighbours.
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & 16) == 0 && recursionLeft > 0) updateNeighbourShapes(pos, state, flags & ~(1 | 32), recursionLeft - 1);
        return true;
    }

    // Lets each neighbour react to the change (a block losing its support turns to air and drops).
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState ns = getBlockState(n);
            if (ns.isAir()) continue;
            BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
            if (updated == ns) continue;
            if (updated.isAir()) destroyBlock(n, (flags & 32) == 0, null, recursionLeft);
            else setBlock(n, updated, flags, recursionLeft);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always leaves air, while Minecraft leaves the block of the fluid state there, so a
        // waterlogged block turns to water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        // This also leaves air over any fluid and records no break particles or sound, which
        // Minecraft sets off through a level event.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void blockEntityChanged(BlockPos pos) {}

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx).move(pos.getX(), pos.getY(), pos.getZ());
        if (shape.isEmpty()) return true;
        Entity except = ctx.getEntity();
        for (Entity e : entities) {
            // Any entity that is not removed and not a spectator blocks here, while Minecraft
            // counts only entities that block building, so dropped items don't, and it ignores
            // riders of the placer's vehicle.
            if (e == except || e.isRemoved() || e.isSpectator()) continue;
            for (AABB b : shape.toAabbs()) if (b.intersects(e.getBoundingBox())) return false;
        }
        return true;
    }

    // Block entities

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be != null && !be.isRemoved() ? be : null;
    }
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        // A block entity that joins a loaded level is told so, as the host does.
        if (old != be) be.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // Entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        // No join event is posted and only the very same object is turned away, while Minecraft's
        // server level also refuses an entity whose UUID is already present.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }
    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }
    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    // Sounds, particles, events: recorded, never rendered or played.

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record("sound " + sound.getLocation() + " " + x + " " + y + " " + z);
    }
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        record("local-sound " + sound.getLocation() + " " + x + " " + y + " " + z);
    }
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        record("particle " + particle.getType() + " " + x + " " + y + " " + z);
    }
    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
        record("level-event " + type + " " + pos + " " + data);
    }
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
    private void record(String event) {
        events.add(event);
        if (events.size() > 256) events.remove(0);
    }

    // Explosions

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damage, @Nullable ExplosionDamageCalculator calc,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
            ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // BLOCK, TNT, and MOB with mob griefing on all give plain DESTROY, while Minecraft picks
        // the decaying variant by a drop-decay game rule for each kind and posts a cancellable
        // start event first.
        Explosion.BlockInteraction blocks = interaction == ExplosionInteraction.NONE || !getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && interaction == ExplosionInteraction.MOB ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY;
        Explosion explosion = new Explosion(this, source, damage, calc, x, y, z, radius, fire, blocks);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    // Ticking: block-entity tickers, then entity ticks.

    public void tick() {
        // Day time moves on every tick here, while Minecraft moves it only while the
        // doDaylightCycle rule is on.
        gameTime++;
        dayTime++;
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (!be.isRemoved()) tickBlockEntity(be);
        }
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            // Every entity, riders too, is ticked directly, with no tickCount bump or saved old
            // position, while Minecraft ticks only entities that ride nothing, lets them tick
            // their riders, and does both of those steps first.
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        entities.removeIf(Entity::isRemoved);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock eb)) return;
        BlockEntityTicker<T> ticker = eb.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    @Override
    public void close() {}
}
