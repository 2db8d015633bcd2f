// Stand-in for the host (NeoForge): a data-driven change to biomes.
package net.neoforged.neoforge.common.world;

public interface BiomeModifier {
}
