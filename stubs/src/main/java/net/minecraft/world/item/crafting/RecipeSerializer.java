// Stand-in for the host (Minecraft): how a recipe is read from data and sent over the network.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these six serializers are registered here, so data for stonecutting, smithing or special
 * crafting recipes finds no serializer; Minecraft registers those too.
 */
public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.CODEC, ShapedRecipe.STREAM_CODEC);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.CODEC, ShapelessRecipe.STREAM_CODEC);
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", AbstractCookingRecipe.codec(SmeltingRecipe::new, 200), AbstractCookingRecipe.streamCodec(SmeltingRecipe::new));
    RecipeSerializer<BlastingRecipe> BLASTING_RECIPE = register("blasting", AbstractCookingRecipe.codec(BlastingRecipe::new, 100), AbstractCookingRecipe.streamCodec(BlastingRecipe::new));
    RecipeSerializer<SmokingRecipe> SMOKING_RECIPE = register("smoking", AbstractCookingRecipe.codec(SmokingRecipe::new, 100), AbstractCookingRecipe.streamCodec(SmokingRecipe::new));
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking", AbstractCookingRecipe.codec(CampfireCookingRecipe::new, 100), AbstractCookingRecipe.streamCodec(CampfireCookingRecipe::new));

    MapCodec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();

    static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
        RecipeSerializer<T> serializer = new RecipeSerializer<>() {
            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
                return streamCodec;
            }
        };
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace(name), serializer);
    }
}
