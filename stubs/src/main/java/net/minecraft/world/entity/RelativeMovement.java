// Stand-in for the host (Minecraft): the coordinates of a teleport taken as relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
}
