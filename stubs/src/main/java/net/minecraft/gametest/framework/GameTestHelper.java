// Stand-in for the host (Minecraft): a game test's view of its level, positions relative to a fixed origin.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private static final int SIZE = 16;
    private final ServerLevel level;
    private final BlockPos origin;
    private long tick;
    private boolean done;
    /**
     * Actions, checks and sequences are only stored here; no code in this class runs them or
     * advances tick, unlike Minecraft, whose test run ticks them.
     */
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> successChecks = new ArrayList<>();

    private record Scheduled(long at, Runnable action) {}

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }
    public long getTick() { return tick; }

    /**
     * A plain offset from the origin; Minecraft's helper also applies the test's rotation, which
     * this stub has no notion of.
     */
    public BlockPos absolutePos(BlockPos rel) { return rel.offset(origin); }
    public Vec3 absoluteVec(Vec3 rel) { return rel.add(origin.getX(), origin.getY(), origin.getZ()); }
    public Vec3 relativeVec(Vec3 abs) { return abs.subtract(origin.getX(), origin.getY(), origin.getZ()); }

    public void setBlock(BlockPos rel, Block block) { setBlock(rel, block.defaultBlockState()); }
    public void setBlock(BlockPos rel, BlockState state) { level.setBlock(absolutePos(rel), state, 3); }
    public BlockState getBlockState(BlockPos rel) { return level.getBlockState(absolutePos(rel)); }
    public void destroyBlock(BlockPos rel) { level.destroyBlock(absolutePos(rel), true); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) {
        BlockEntity be = level.getBlockEntity(absolutePos(rel));
        if (be == null) throw new GameTestAssertException("Missing block entity at " + rel);
        return (T) be;
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 rel) {
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("Cannot spawn " + EntityType.getKey(type));
        Vec3 abs = absoluteVec(rel);
        entity.moveTo(abs.x, abs.y, abs.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos rel) { return spawn(type, Vec3.atBottomCenterOf(rel)); }
    // Mobs have no AI here, so "no free will" is plain spawning.
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 rel) { return spawn(type, rel); }
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos rel) { return spawn(type, rel); }

    public ItemEntity spawnItem(Item item, Vec3 rel) {
        Vec3 abs = absoluteVec(rel);
        ItemEntity entity = new ItemEntity(level, abs.x, abs.y, abs.z, new ItemStack(item));
        level.addFreshEntity(entity);
        return entity;
    }

    public Player makeMockPlayer(GameType mode) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"), ClientInformation.createDefault());
        player.setGameMode(mode);
        Vec3 pos = absoluteVec(new Vec3(0.5, 1, 0.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        return player;
    }

    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { assertTrue(!condition, message); }

    public void assertBlockNotPresent(Block block, BlockPos rel) {
        assertTrue(!getBlockState(rel).is(block), "Unexpected " + block + " at " + rel);
    }

    public void assertItemEntityPresent(Item item) {
        BlockPos min = absolutePos(BlockPos.ZERO);
        // Searches a fixed 16-block cube from the origin, where Minecraft's helper uses the bounds
        // of the test structure.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(), min.getX() + SIZE, min.getY() + SIZE, min.getZ() + SIZE);
        boolean found = level.getEntitiesOfClass(ItemEntity.class, box, e -> e.getItem().is(item)).size() > 0;
        assertTrue(found, "Expected " + item + " item entity");
    }

    public void succeed() { done = true; }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeedWhen(Runnable check) { successChecks.add(check); }
    public void onEachTick(Runnable action) { eachTick.add(action); }
    public void runAtTickTime(long at, Runnable action) { scheduled.add(new Scheduled(at, action)); }
    public void runAfterDelay(long delay, Runnable action) { runAtTickTime(tick + delay, action); }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }
}
