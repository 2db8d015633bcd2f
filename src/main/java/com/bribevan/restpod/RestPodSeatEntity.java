package com.bribevan.restpod;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible seat entity a player lies on inside the rest pod.
 *
 * The entity is pure scenery: noPhysics, never saved, and it discards itself whenever it is not
 * needed — its pod gone, or no rider left.
 */
public class RestPodSeatEntity extends Entity {
    public RestPodSeatEntity(EntityType<? extends RestPodSeatEntity> type, Level level) {
        super(type, level);
        // The seat has no collision or gravity, so it stays at the point where it was placed
        // inside the block.
        this.noPhysics = true;
    }

    /** A seat for {@code facing}, placed at the lying point of the pod headed at {@code head}. */
    public static RestPodSeatEntity create(Level level, BlockPos head, Direction facing) {
        // The seat is not added to the level here. The caller spawns it and mounts the rider
        // before the seat's first server tick; otherwise tick() removes it.
        RestPodSeatEntity seat = new RestPodSeatEntity(RestPodRegistry.SEAT.get(), level);
        Vec3 at = lyingOrigin(head, facing);
        // The yaw stores the pod's facing, and facing() reads it back.
        seat.moveTo(at.x, at.y, at.z, facing.toYRot(), 0.0f);
        return seat;
    }

    /**
     * Where a player rides the pod lying down: the bottom center of the {@code head} piece,
     * raised 9/16 and moved a quarter block toward {@code facing}.
     */
    public static Vec3 lyingOrigin(BlockPos head, Direction facing) {
        // For example, head (10, 64, 20) facing north gives (10.5, 64.5625, 20.25). The point
        // stays inside the head block, and tick() and occupant() rely on that.
        return Vec3.atBottomCenterOf(head)
                .add(facing.getStepX() * 0.25, 0.5625, facing.getStepZ() * 0.25);
    }

    /** The player currently riding a pod's seat, if any. */
    @Nullable
    public static Player occupant(Level level, BlockPos head) {
        // The search box is exactly the head block's cube. Seats that have already been discarded
        // are skipped.
        for (RestPodSeatEntity seat : level.getEntitiesOfClass(
                RestPodSeatEntity.class, new AABB(head), Entity::isAlive)) {
            if (seat.getFirstPassenger() instanceof Player player) {
                return player;
            }
        }
        return null;
    }

    public Direction facing() {
        return Direction.fromYRot(getYRot());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        // The seat sits in the pod's head piece: once that is gone, or the rider has left,
        // the seat ejects everyone and removes itself.
        BlockState state = level().getBlockState(blockPosition());
        // blockPosition() is the head block because the lying origin stays inside it.
        boolean podHere = state.getBlock() instanceof RestPodBlock && state.getValue(RestPodBlock.PART) == BedPart.HEAD;
        if (!podHere || !isVehicle()) {
            ejectPassengers();
            discard();
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty(); // one sleeper per pod
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        callback.accept(passenger, getX(), getY(), getZ());
        // The body yaw is pinned every time the rider is positioned. Setting yBodyRotO as well
        // leaves nothing to interpolate between frames.
        if (passenger instanceof LivingEntity living) {
            float body = bodyYaw(facing());
            living.setYBodyRot(body);
            living.yBodyRotO = body;
        }
    }

    /** Body yaw of a player lying in a pod facing {@code facing}. */
    public static float bodyYaw(Direction facing) {
        // South (0) gives 270, west (90) gives 180, north (180) gives 90 and east (270) gives 0.
        return 270.0f - facing.toYRot();
    }

    @Override
    public boolean shouldRiderSit() {
        return false; // render lying, not sitting
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Beside the head, then beside the foot, then behind the foot; else on top of the pod.
        Direction facing = facing();
        BlockPos head = blockPosition();
        // The foot is one block behind the head, against the facing.
        BlockPos foot = head.relative(facing.getOpposite());
        Direction[] sides = {facing.getClockWise(), facing.getCounterClockWise()};
        for (BlockPos half : new BlockPos[] {head, foot}) {
            for (Direction side : sides) {
                Vec3 spot = DismountHelper.findSafeDismountLocation(
                        passenger.getType(), level(), half.relative(side), true);
                // Spots beside the pod must also fit a standing pose. The spot behind the foot
                // only needs to be a safe location.
                if (spot != null && DismountHelper.canDismountTo(level(), spot, passenger, Pose.STANDING)) {
                    return spot;
                }
            }
        }
        Vec3 behindFoot = DismountHelper.findSafeDismountLocation(
                passenger.getType(), level(), foot.relative(facing.getOpposite()), true);
        if (behindFoot != null) {
            return behindFoot;
        }
        // The last resort is one block above the head, whether or not that space is free.
        return new Vec3(getX(), head.getY() + 1.0, getZ());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
