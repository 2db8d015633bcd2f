// Stand-in for the host (Minecraft): the enchantments on a stack with their levels (a data component value).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private static final Codec<Holder<Enchantment>> HOLDER_CODEC = Codec.lazyInitialized(
            () -> RegistryAccess.BUILTIN.<Enchantment>registryOrThrow(Registries.ENCHANTMENT).holderByNameCodec());
    private static final Codec<ItemEnchantments> LEVELS_CODEC = Codec.unboundedMap(HOLDER_CODEC, Codec.intRange(1, 255))
            .xmap(ItemEnchantments::new, e -> e.levels);
    // Read also in the full form {"levels": {...}, "show_in_tooltip": ...}; written as the plain map.
    public static final Codec<ItemEnchantments> CODEC = Codec.withAlternative(LEVELS_CODEC, LEVELS_CODEC.fieldOf("levels").codec());

    /**
     * This holds levels only, while Minecraft's value also stores whether the tooltip shows them
     * and compares that flag in equals.
     */
    private final Map<Holder<Enchantment>, Integer> levels;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && levels.equals(e.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(levels);
        }
    }
}
