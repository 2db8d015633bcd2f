// Stand-in for the host (Minecraft): a 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    public abstract BlockState getBlockState(BlockPos pos);

    public abstract LevelChunkSection[] getSections();
}
