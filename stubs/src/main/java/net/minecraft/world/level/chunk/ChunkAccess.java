// Stand-in for the host (Minecraft): a 16x16 column of a level.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
    public abstract LevelChunkSection[] getSections();
}
