// Stand-in for the host (Minecraft): keys of the vanilla enchantments the mod names, and their values.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;

public final class Enchantments {
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");

    static {
        // The enchantment registry is data-driven; the vanilla entries the mod names are put in up front.
        Registry<Enchantment> registry = RegistryAccess.BUILTIN.registryOrThrow(Registries.ENCHANTMENT);
        register(registry, FORTUNE, 3);
        register(registry, SILK_TOUCH, 1);
        register(registry, MENDING, 1);
        register(registry, UNBREAKING, 3);
    }

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        if (registry.containsKey(key)) return;
        boolean durability = key == MENDING || key == UNBREAKING;
        // Each entry holds only a name, a top level and an item tag, while Minecraft's data-driven
        // enchantments also carry weight, costs, slots and effects.
        Registry.register(registry, key, new Enchantment(Component.translatable("enchantment.minecraft." + key.location().getPath()), maxLevel,
                durability ? ItemTags.DURABILITY_ENCHANTABLE : ItemTags.MINING_LOOT_ENCHANTABLE));
    }
}
