// Stand-in for the host (Minecraft): an axis-aligned bounding box.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public double min(Direction.Axis a) { return a == Direction.Axis.X ? minX : a == Direction.Axis.Y ? minY : minZ; }
    public double max(Direction.Axis a) { return a == Direction.Axis.X ? maxX : a == Direction.Axis.Y ? maxY : maxZ; }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }
    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }

    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        double[] t = {0.0};
        // A start point inside the box gives a hit at that start point here, where Minecraft finds
        // no entry face from inside and returns an empty result.
        return clipFace(a, b, t) == null ? Optional.empty() : Optional.of(a.lerp(b, t[0]));
    }

    // Entry face of the segment a->b (slab test), entry fraction in t[0]; null when missed. Starting inside faces back along the ray.
    Direction clipFace(Vec3 a, Vec3 b, double[] t) {
        double tMin = 0.0, tMax = 1.0;
        Direction face = null;
        double[] from = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z}, lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (from[i] < lo[i] || from[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - from[i]) / d[i], t2 = (hi[i] - from[i]) / d[i];
            Direction f = d[i] > 0 ? faces[i][0] : faces[i][1];
            if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
            if (t1 > tMin) { tMin = t1; face = f; }
            if (t2 < tMax) tMax = t2;
            if (tMin > tMax) return null;
        }
        if (face == null) {
            double ax = Math.abs(d[0]), ay = Math.abs(d[1]), az = Math.abs(d[2]);
            int i = ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
            face = d[i] > 0 ? faces[i][0] : faces[i][1];
        }
        t[0] = tMin;
        return face;
    }

    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        boolean inside = false;
        double[] t = {0.0};
        for (AABB box : boxes) {
            AABB moved = box.move(pos);
            Direction f = moved.clipFace(a, b, t);
            // A box that contains the start gives a hit at the start with inside set. In Minecraft
            // this method finds no face from inside and always passes inside as false.
            if (f != null && t[0] < best) { best = t[0]; bestFace = f; inside = moved.contains(a); }
        }
        return bestFace == null ? null : new BlockHitResult(a.lerp(b, best), bestFace, pos, inside);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
