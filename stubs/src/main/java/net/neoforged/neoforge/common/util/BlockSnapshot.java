// Stand-in for the host (NeoForge): the block state at a position, captured so it can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Captures only the block state; NeoForge's snapshot also saves the block entity's data and writes
 * it back on restore.
 */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, Block.UPDATE_ALL);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), flags);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    public boolean restore() {
        return restore(flags);
    }

    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }
}
