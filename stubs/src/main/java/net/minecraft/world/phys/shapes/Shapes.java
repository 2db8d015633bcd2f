// Stand-in for the host (Minecraft): building and combining box shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        // Boxes are only concatenated, with overlaps kept, where Minecraft merges the shapes into
        // one voxel shape whose boxes can differ from the inputs.
        List<AABB> all = new ArrayList<>(a.boxes);
        for (VoxelShape s : more) all.addAll(s.boxes);
        return new VoxelShape(all);
    }

    // Movement along the axis allowed before the box hits one of the shapes (0 when already overlapping).
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape shape : shapes) {
            for (AABB o : shape.boxes) {
                if (!overlapsExcept(axis, box, o)) continue;
                if (desired > 0 && o.min(axis) >= box.max(axis)) desired = Math.min(desired, o.min(axis) - box.max(axis));
                else if (desired < 0 && o.max(axis) <= box.min(axis)) desired = Math.max(desired, o.max(axis) - box.min(axis));
            }
        }
        // A remaining movement below 1.0E-7 is returned as it is, where Minecraft rounds it to
        // zero.
        return desired;
    }

    private static boolean overlapsExcept(Direction.Axis axis, AABB a, AABB b) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && (a.max(other) <= b.min(other) || a.min(other) >= b.max(other))) return false;
        }
        return true;
    }
}
