// Stand-in for the host (Minecraft): hands out the chunks of a level (every chunk counts as loaded).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) { return new LevelChunk(level, x, z); }
}
