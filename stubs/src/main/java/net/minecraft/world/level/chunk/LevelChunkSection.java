// Stand-in for the host (Minecraft): a 16x16x16 cube of a chunk, read through the level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int x;
    private final int y;
    private final int z;

    LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) { this.level = level; x = sectionX << 4; y = sectionY << 4; z = sectionZ << 4; }

    public BlockState getBlockState(int dx, int dy, int dz) { return level.getBlockState(new BlockPos(x + dx, y + dy, z + dz)); }
    public boolean hasOnlyAir() { return !maybeHas(s -> !s.isAir()); }
    /**
     * This scans all 4096 blocks and gives an exact answer, while Minecraft checks the section
     * palette, which can report states that are absent.
     */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int dx = 0; dx < 16; dx++) for (int dy = 0; dy < 16; dy++) for (int dz = 0; dz < 16; dz++) {
            if (test.test(getBlockState(dx, dy, dz))) return true;
        }
        return false;
    }
}
