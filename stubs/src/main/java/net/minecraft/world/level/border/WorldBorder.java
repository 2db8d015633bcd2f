// Stand-in for the host (Minecraft): the square border of a level, at its default size around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private static final double HALF = 2.9999984E7;

    public boolean isWithinBounds(double x, double z) { return x >= -HALF && x < HALF && z >= -HALF && z < HALF; }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1); }
    public boolean isWithinBounds(AABB box) { return box.maxX > -HALF && box.minX < HALF && box.maxZ > -HALF && box.minZ < HALF; }
}
