// Stand-in for the host (Minecraft): places a feature once every "chance" chunks on average (data only).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class RarityFilter extends PlacementModifier {
    public static final MapCodec<RarityFilter> CODEC = Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chance").xmap(RarityFilter::new, f -> f.chance);
    private final int chance;

    private RarityFilter(int chance) { this.chance = chance; }
}
