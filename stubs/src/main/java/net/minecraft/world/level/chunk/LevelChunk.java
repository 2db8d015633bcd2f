// Stand-in for the host (Minecraft): a chunk as a view over the level's stored blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int x, int z) { this.level = level; this.x = x; this.z = z; }

    @Override
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, x, level.getMinSection() + i, z);
        return sections;
    }
}
