// Stand-in for the host (Minecraft): read access to a level (blocks, chunks, collisions, registries).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Always true in this stub; Minecraft checks that every chunk in the range is loaded.
     */
    default boolean hasChunksAt(int x1, int z1, int x2, int z2) { return true; }
    // No lighting: the sky is full bright above the highest block, block light is the block's own emission.
    default int getMaxLocalRawBrightness(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : getLightEmission(pos);
    }

    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int x1 = (int) Math.floor(box.minX) - 1, y1 = (int) Math.floor(box.minY) - 1, z1 = (int) Math.floor(box.minZ) - 1;
        int x2 = (int) Math.floor(box.maxX) + 1, y2 = (int) Math.floor(box.maxY) + 1, z2 = (int) Math.floor(box.maxZ) + 1;
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, pos, ctx);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(x, y, z);
            for (AABB b : moved.toAabbs()) {
                if (b.intersects(box)) { shapes.add(moved); break; }
            }
        }
        return shapes;
    }

    /**
     * Looks at block shapes only in this stub; Minecraft's version also checks entity collisions
     * and the world border.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
}
