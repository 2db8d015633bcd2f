// Stand-in for the host (Minecraft): finds a free spot to get off a vehicle.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    public static boolean canDismountTo(LevelReader level, Vec3 pos, LivingEntity entity, Pose pose) {
        AABB box = entity.getDimensions(pose).makeBoundingBox(pos.x, pos.y, pos.z);
        return level.noCollision(entity, box);
    }

    // The spot on the floor of pos (or of the block below) where the entity fits, if any.
    @Nullable
    public static Vec3 findSafeDismountLocation(EntityType<?> type, LevelReader level, BlockPos pos, boolean allowUnsafe) {
        // The boolean is ignored here; in Minecraft it decides whether spots on or in dangerous
        // blocks, such as fire, are rejected.
        double floor = floorHeight(level, pos);
        if (floor == Double.NEGATIVE_INFINITY || floor >= 1.0) return null;
        Vec3 at = Vec3.upFromBottomCenterOf(pos, floor);
        AABB box = type.getDimensions().makeBoundingBox(at.x, at.y, at.z);
        return level.noCollision(null, box) ? at : null;
    }

    private static double floorHeight(LevelReader level, BlockPos pos) {
        VoxelShape here = level.getBlockState(pos).getCollisionShape(level, pos);
        if (!here.isEmpty()) return here.max(Direction.Axis.Y);
        VoxelShape below = level.getBlockState(pos.below()).getCollisionShape(level, pos.below());
        return below.isEmpty() ? Double.NEGATIVE_INFINITY : below.max(Direction.Axis.Y) - 1.0;
    }
}
