/*
 * Defines the Metal Former's datapack recipe, which holds a mode, one sized ingredient, a result
 * stack, and a processing time and energy cost. The recipe manager decodes recipes from JSON
 * through the nested serializer's map codec and syncs them to clients with its stream codec. Both
 * codecs build instances through the five-argument constructor. Matching checks the input's mode
 * and stack, and assembling hands out a copy of the stored result.
 */
package com.bribevan.metalformer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Recipe for the Metal Former. A recipe only matches inputs given in the same
 * {@link #mode()}.
 */
public class MetalFormerRecipe implements Recipe<MetalFormerInput> {
    public static final int DEFAULT_TIME = 60; // 3 s @ 20 TPS
    public static final int DEFAULT_ENERGY = 800;

    /**
     * All fields are fixed at construction and returned unchanged by the accessors below, which
     * both codecs also use as getters.
     */
    private final MetalFormerMode mode;
    private final SizedIngredient ingredient;
    private final ItemStack result;
    private final int time;
    private final int energy;

    public MetalFormerRecipe(MetalFormerMode mode, SizedIngredient ingredient, ItemStack result, int time, int energy) {
        this.mode = mode;
        this.ingredient = ingredient;
        this.result = result;
        this.time = time;
        this.energy = energy;
    }

    public MetalFormerMode mode() {
        return mode;
    }

    public SizedIngredient ingredient() {
        return ingredient;
    }

    public ItemStack result() {
        return result;
    }

    public int time() {
        return time;
    }

    public int energy() {
        return energy;
    }

    @Override
    public boolean matches(MetalFormerInput input, Level level) {
        // Mode is compared by identity, then SizedIngredient.test requires a matching item and at
        // least the ingredient's count, so an ingredient of count 3 rejects a stack of 2 even in
        // the right mode.
        return input.mode() == mode && ingredient.test(input.stack());
    }

    @Override
    public ItemStack assemble(MetalFormerInput input, HolderLookup.Provider registries) {
        // Returns a copy so the caller may change or insert the stack without altering the
        // recipe's stored result.
        return result.copy();
    }

    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Unlike assemble, this returns the stored stack itself, so callers must not modify it.
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Only the plain Ingredient is exposed here; the required count from the SizedIngredient
        // is not part of this list.
        return NonNullList.of(Ingredient.EMPTY, ingredient.ingredient());
    }

    public boolean isSpecial() {
        // Keeps these recipes out of the recipe book.
        return true;
    }

    public RecipeSerializer<?> getSerializer() {
        return MetalFormerRegistry.RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return MetalFormerRegistry.RECIPE_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<MetalFormerRecipe> {
        /**
         * Decodes recipe JSON. Time must lie in 1 to 72000 and defaults to 60, and energy must be
         * non-negative and defaults to 800. Out-of-range values fail the decode rather than being
         * clamped.
         */
        private static final com.mojang.serialization.MapCodec<MetalFormerRecipe> CODEC =
                RecordCodecBuilder.mapCodec(instance -> instance.group(
                        MetalFormerMode.CODEC.fieldOf("mode").forGetter(MetalFormerRecipe::mode),
                        SizedIngredient.FLAT_CODEC.fieldOf("ingredient").forGetter(MetalFormerRecipe::ingredient),
                        ItemStack.STRICT_CODEC.fieldOf("result").forGetter(MetalFormerRecipe::result),
                        Codec.intRange(1, 72000).optionalFieldOf("time", DEFAULT_TIME).forGetter(MetalFormerRecipe::time),
                        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("energy", DEFAULT_ENERGY).forGetter(MetalFormerRecipe::energy)
                ).apply(instance, MetalFormerRecipe::new));

        /**
         * This is the network form. composite hands the decoded values to the constructor by
         * position, so the field order here must match the constructor's parameter order.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, MetalFormerRecipe> STREAM_CODEC = StreamCodec.composite(
                MetalFormerMode.STREAM_CODEC, MetalFormerRecipe::mode,
                SizedIngredient.STREAM_CODEC, MetalFormerRecipe::ingredient,
                ItemStack.STREAM_CODEC, MetalFormerRecipe::result,
                ByteBufCodecs.VAR_INT, MetalFormerRecipe::time,
                ByteBufCodecs.VAR_INT, MetalFormerRecipe::energy,
                MetalFormerRecipe::new
        );

        public com.mojang.serialization.MapCodec<MetalFormerRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, MetalFormerRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
