// Stand-in for the host (Minecraft): a shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.move(dx, dy, dz));
        return new VoxelShape(moved);
    }
    /**
     * A very short ray is not rejected here, where Minecraft returns null when the ray's squared
     * length is below 1.0E-7.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) { return boxes.isEmpty() ? null : AABB.clip(boxes, from, to, pos); }
}
