// Stand-in for the host (Minecraft): read access to blocks, with ray tracing through them.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    default BlockHitResult clip(ClipContext ctx) {
        return traverseBlocks(ctx.getFrom(), ctx.getTo(), ctx, (c, pos) -> {
            BlockState state = getBlockState(pos);
            BlockHitResult blockHit = clipWithInteractionOverride(c.getFrom(), c.getTo(), pos, c.getBlockShape(state, this, pos), state);
            VoxelShape fluidShape = c.getFluidShape(getFluidState(pos), this, pos);
            BlockHitResult fluidHit = fluidShape.clip(c.getFrom(), c.getTo(), pos);
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return c.getFrom().distanceToSqr(blockHit.getLocation()) <= c.getFrom().distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
        }, c -> {
            // The miss face here points along the ray, while Minecraft subtracts the end from the
            // start, so its miss face points back toward the start.
            Vec3 d = c.getTo().subtract(c.getFrom());
            return BlockHitResult.miss(c.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(c.getTo()));
        });
    }

    @Nullable
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // The state is ignored here, while Minecraft also clips the block's interaction shape and,
        // when that is hit nearer the start, reports that face.
        return shape.clip(from, to, pos.immutable());
    }

    // Visits every block cell the segment passes through, in order, until the visitor returns non-null.
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(ctx);
        double ex = to.x - 1.0E-7 * (from.x - to.x), ey = to.y - 1.0E-7 * (from.y - to.y), ez = to.z - 1.0E-7 * (from.z - to.z);
        double sx = from.x - 1.0E-7 * (to.x - from.x), sy = from.y - 1.0E-7 * (to.y - from.y), sz = from.z - 1.0E-7 * (to.z - from.z);
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T first = visitor.apply(ctx, cursor);
        if (first != null) return first;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx, deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy,
                deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? 1.0 - frac(sx) : frac(sx));
        double tY = deltaY * (stepY > 0 ? 1.0 - frac(sy) : frac(sy));
        double tZ = deltaZ * (stepZ > 0 ? 1.0 - frac(sz) : frac(sz));
        while (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0) {
            if (tX < tY) {
                if (tX < tZ) { x += stepX; tX += deltaX; } else { z += stepZ; tZ += deltaZ; }
            } else if (tY < tZ) { y += stepY; tY += deltaY; } else { z += stepZ; tZ += deltaZ; }
            T hit = visitor.apply(ctx, cursor.set(x, y, z));
            if (hit != null) return hit;
        }
        return onMiss.apply(ctx);
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
