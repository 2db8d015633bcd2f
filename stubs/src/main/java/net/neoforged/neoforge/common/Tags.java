// Stand-in for the host (NeoForge): the common ("c") tags the mod names.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> ORES_IN_GROUND_STONE = tag("ores_in_ground/stone");
        public static final TagKey<Block> ORES_IN_GROUND_DEEPSLATE = tag("ores_in_ground/deepslate");

        private static TagKey<Block> tag(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name)); }
    }

    public static final class Items {
        private Items() {}

        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> ORES_IN_GROUND_DEEPSLATE = tag("ores_in_ground/deepslate");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");

        private static TagKey<Item> tag(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", name)); }
    }
}
