// Stand-in for the host (Minecraft): places a feature a fixed number of times per chunk (data only).
package net.minecraft.world.level.levelgen.placement;

public class CountPlacement extends PlacementModifier {
    private final int count;

    public CountPlacement(int count) { this.count = count; }
}
