// Stand-in for the host (Minecraft): mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST ? direction.getOpposite() : direction;
            default -> direction;
        };
    }

    // The rotation that takes a direction onto its mirror image.
    public Rotation getRotation(Direction direction) {
        return mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
