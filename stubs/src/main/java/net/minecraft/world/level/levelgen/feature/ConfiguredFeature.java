// Stand-in for the host (Minecraft): a world-gen feature with its configuration (data only; nothing generates).
package net.minecraft.world.level.levelgen.feature;

public record ConfiguredFeature<FC, F>(F feature, FC config) {}
