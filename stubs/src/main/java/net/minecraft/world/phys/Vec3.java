// Stand-in for the host (Minecraft): an immutable 3D vector of doubles.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vec3(org.joml.Vector3f v) { this(v.x, v.y, v.z); }

    public static Vec3 atLowerCornerWithOffset(Vec3i p, double dx, double dy, double dz) { return new Vec3(p.getX() + dx, p.getY() + dy, p.getZ() + dz); }
    public static Vec3 atCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.5, 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.0, 0.5); }
    public static Vec3 upFromBottomCenterOf(Vec3i p, double dy) { return atLowerCornerWithOffset(p, 0.5, dy, 0.5); }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // This uses exact Math trigonometry, where Minecraft uses its table-based sine and cosine,
        // so results can differ in the last digits.
        float cy = (float) Math.cos(-yRot * (Math.PI / 180.0) - Math.PI);
        float sy = (float) Math.sin(-yRot * (Math.PI / 180.0) - Math.PI);
        float cx = (float) -Math.cos(-xRot * (Math.PI / 180.0));
        float sx = (float) Math.sin(-xRot * (Math.PI / 180.0));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    @Override
    public double x() { return x; }
    @Override
    public double y() { return y; }
    @Override
    public double z() { return z; }

    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 relative(Direction d, double len) { return add(d.getStepX() * len, d.getStepY() * len, d.getStepZ() * len); }
    public Vec3 normalize() {
        double len = length();
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 lerp(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
