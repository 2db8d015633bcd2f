// Stand-in for the host (Minecraft): one step deciding where a feature is placed (data only).
package net.minecraft.world.level.levelgen.placement;

public abstract class PlacementModifier {}
