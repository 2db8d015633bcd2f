// Stand-in for the host (NeoForge): NeoForge's own registries and their keys.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    // Created by BuiltInRegistries, so that their place in the registration order never depends on class loading.
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = get(Keys.ATTACHMENT_TYPES);
    public static final Registry<FluidType> FLUID_TYPES = get(Keys.FLUID_TYPES);
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = get(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        // Only looks each registry up in the root registry, whereas NeoForge's class builds these
        // with RegistryBuilder itself; if one is absent, orElseThrow fails the class's static
        // initialisation.
        return (Registry<T>) BuiltInRegistries.REGISTRY.getOptional(key.location()).orElseThrow();
    }

    public static final class Keys {
        private Keys() {}

        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = key("global_loot_modifier_serializers");
        public static final ResourceKey<Registry<BiomeModifier>> BIOME_MODIFIERS = key("biome_modifier");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
