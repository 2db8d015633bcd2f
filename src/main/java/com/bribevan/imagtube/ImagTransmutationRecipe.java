/*
 * Defines a data-driven recipe that maps one input item to a copied result stack and carries an
 * energy cost, a liquid amount and a duration in ticks. The map codec reads the recipe from data
 * with range checks, the stream codec syncs it over the network, and the nested serializer hands
 * out both codecs. energyAtTick splits the total energy into per-tick amounts that add up exactly
 * to energy over ticks 0 to time - 1.
 */
package com.bribevan.imagtube;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Turns an ingredient into a result, consuming energy and liquid over
 * {@link #time} ticks.
 */
public record ImagTransmutationRecipe(
        SizedIngredient ingredient,
        ItemStack result,
        int energy,
        int liquid,
        int time
) implements Recipe<SingleRecipeInput> {

    /** Total energy spread evenly across {@link #time} ticks. */
    public int energyAtTick(int tick) {
        // Takes the difference of two floored cumulative shares, so rounding never loses energy.
        // For example, energy 10 over time 3 gives 3, 3 and 4. The long casts keep energy * (tick
        // + 1) from overflowing int.
        return (int) ((long) energy * (tick + 1) / time - (long) energy * tick / time);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the item kind is tested here; the ingredient's count is not checked.
        return ingredient.ingredient().test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        // Returns a copy so the caller can change the crafted stack without altering the recipe's
        // stored result.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Returns the stored stack itself, not a copy as assemble does.
        return result;
    }

    @Override
    public boolean isSpecial() {
        // Marked special, so the vanilla recipe book does not list it.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ImagTubeRegistry.RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ImagTubeRegistry.RECIPE_TYPE.get();
    }

    /**
     * Energy and liquid must be zero or more, and time must be at least 1. A time of 0 would
     * divide by zero in energyAtTick.
     */
    public static final MapCodec<ImagTransmutationRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            SizedIngredient.FLAT_CODEC.fieldOf("ingredient").forGetter(ImagTransmutationRecipe::ingredient),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(ImagTransmutationRecipe::result),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("energy").forGetter(ImagTransmutationRecipe::energy),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("liquid").forGetter(ImagTransmutationRecipe::liquid),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("time").forGetter(ImagTransmutationRecipe::time)
    ).apply(instance, ImagTransmutationRecipe::new));

    /**
     * The network form writes the three numbers as VarInts and does not apply the range checks
     * that the map codec does.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImagTransmutationRecipe> STREAM_CODEC = StreamCodec.composite(
            SizedIngredient.STREAM_CODEC, ImagTransmutationRecipe::ingredient,
            ItemStack.STREAM_CODEC, ImagTransmutationRecipe::result,
            ByteBufCodecs.VAR_INT, ImagTransmutationRecipe::energy,
            ByteBufCodecs.VAR_INT, ImagTransmutationRecipe::liquid,
            ByteBufCodecs.VAR_INT, ImagTransmutationRecipe::time,
            ImagTransmutationRecipe::new
    );

    /**
     * Gives the recipe serializer registration access to both codecs.
     */
    public static final class Serializer implements RecipeSerializer<ImagTransmutationRecipe> {
        @Override
        public MapCodec<ImagTransmutationRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ImagTransmutationRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
