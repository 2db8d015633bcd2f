// Stand-in for the host (Minecraft): a configured feature with its placement steps (data only).
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {}
