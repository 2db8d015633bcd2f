// Stand-in for the host (Minecraft): block positions with real arithmetic.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = ByteBufCodecs.LONG.map(BlockPos::of, BlockPos::asLong);

    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(net.minecraft.core.Position p) { return containing(p.x(), p.y(), p.z()); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_SHIFT;
    }

    public static int getX(long packed) { return (int) (packed << 64 - X_SHIFT - XZ_BITS >> 64 - XZ_BITS); }
    public static int getY(long packed) { return (int) (packed << 64 - Y_BITS >> 64 - Y_BITS); }
    public static int getZ(long packed) { return (int) (packed << 64 - Z_SHIFT - XZ_BITS >> 64 - XZ_BITS); }
    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    @Override public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos offset(double dx, double dy, double dz) { return offset((int) dx, (int) dy, (int) dz); }
    @Override public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    @Override public BlockPos above() { return relative(Direction.UP); }
    @Override public BlockPos above(int n) { return relative(Direction.UP, n); }
    @Override public BlockPos below() { return relative(Direction.DOWN); }
    @Override public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    @Override public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos west() { return relative(Direction.WEST); }
    @Override public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public BlockPos east() { return relative(Direction.EAST); }
    @Override public BlockPos east(int n) { return relative(Direction.EAST, n); }
    @Override public BlockPos relative(Direction d) { return relative(d, 1); }
    @Override public BlockPos relative(Direction d, int n) { return n == 0 ? this : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
    public BlockPos relative(Direction.Axis axis, int n) { return n == 0 ? this : new BlockPos(getX() + (axis == Direction.Axis.X ? n : 0), getY() + (axis == Direction.Axis.Y ? n : 0), getZ() + (axis == Direction.Axis.Z ? n : 0)); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    // Yields fresh immutable positions, x fastest, then y, then z.
    public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Each step returns a new BlockPos, whereas Minecraft's iterator hands back one
        // MutableBlockPos that it moves on every step, so positions kept without immutable() stay
        // correct here but not in Minecraft.
        return () -> new java.util.Iterator<>() {
            private int x = x1, y = y1, z = z1;
            private boolean done = x1 > x2 || y1 > y2 || z1 > z2;
            @Override public boolean hasNext() { return !done; }
            @Override public BlockPos next() {
                if (done) throw new java.util.NoSuchElementException();
                BlockPos p = new BlockPos(x, y, z);
                if (++x > x2) { x = x1; if (++y > y2) { y = y1; if (++z > z2) done = true; } }
                return p;
            }
        };
    }


    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
        @Override public BlockPos immutable() { return new BlockPos(this); }
    }
}
