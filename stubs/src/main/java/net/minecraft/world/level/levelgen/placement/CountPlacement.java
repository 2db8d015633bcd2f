// Stand-in for the host (Minecraft): places a feature a fixed number of times per chunk (data only).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class CountPlacement extends PlacementModifier {
    public static final MapCodec<CountPlacement> CODEC = Codec.intRange(0, 256).fieldOf("count").xmap(CountPlacement::new, p -> p.count);
    private final int count;

    public CountPlacement(int count) { this.count = count; }
}
