// Stand-in for the host (Minecraft): the vertical bounds of a level (the overworld's).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * Fixed height 384 and floor -64 here; Minecraft reads both per dimension.
     */
    default int getHeight() { return 384; }
    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
