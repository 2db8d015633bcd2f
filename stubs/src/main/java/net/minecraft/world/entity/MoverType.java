// Stand-in for the host (Minecraft): what causes an entity move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
