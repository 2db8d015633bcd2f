// Stand-in for the host (Minecraft): the vanilla item tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> DURABILITY_ENCHANTABLE = create("enchantable/durability");
    public static final TagKey<Item> MINING_LOOT_ENCHANTABLE = create("enchantable/mining_loot");

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
