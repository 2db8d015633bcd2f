/*
 * Defines a recipe that turns one input stack plus a required liquid amount into a result over a
 * number of ticks at a per-tick energy cost. CODEC reads recipe data, and STREAM_CODEC sends the
 * same five fields over the network. The nested Serializer hands both codecs to the recipe system.
 * getSerializer and getType resolve entries registered in ModRecipes, so both need registration to
 * have finished before they are called.
 */
package com.bribevan.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * Imag Fusor recipe: one input stack plus a liquid amount, producing a result after a crafting
 * time while consuming IF (FE) every tick. One crafting operation takes {@link #time()} ticks
 * at {@link #energyPerTick()} FE: 1,440 FE with the default values.
 */
public record ImagFusorRecipe(Ingredient ingredient,
                              int liquid,
                              ItemStack result,
                              int time,
                              int energyPerTick) implements Recipe<SingleRecipeInput> {

    public static final int DEFAULT_TIME = 120;
    public static final int DEFAULT_ENERGY_PER_TICK = 12;

    /**
     * The liquid amount and the time must each be at least 1, and energy_per_tick may be 0. A
     * recipe that leaves out "time" and "energy_per_tick" decodes with 120 and 12.
     */
    public static final MapCodec<ImagFusorRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(ImagFusorRecipe::ingredient),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("liquid").forGetter(ImagFusorRecipe::liquid),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(ImagFusorRecipe::result),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("time", DEFAULT_TIME).forGetter(ImagFusorRecipe::time),
            Codec.intRange(0, Integer.MAX_VALUE)
                    .optionalFieldOf("energy_per_tick", DEFAULT_ENERGY_PER_TICK)
                    .forGetter(ImagFusorRecipe::energyPerTick)
    ).apply(i, ImagFusorRecipe::new));

    /**
     * The codec pairs must stay in the same order as the record's constructor parameters, because
     * composite passes the decoded values to ImagFusorRecipe::new by position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImagFusorRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, ImagFusorRecipe::ingredient,
            ByteBufCodecs.VAR_INT, ImagFusorRecipe::liquid,
            ItemStack.STREAM_CODEC, ImagFusorRecipe::result,
            ByteBufCodecs.VAR_INT, ImagFusorRecipe::time,
            ByteBufCodecs.VAR_INT, ImagFusorRecipe::energyPerTick,
            ImagFusorRecipe::new);

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the item is tested, so the liquid amount plays no part in matching and the level
        // argument is ignored.
        return this.ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        // Returns a copy so that a caller who changes or consumes the returned stack leaves the
        // recipe's stored result untouched.
        return this.result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The recipe has no crafting grid, so every size is accepted.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Returns the stored stack itself, not a copy, so callers must not modify it.
        return this.result;
    }

    @Override
    public boolean isSpecial() {
        // Keeps the recipe out of the vanilla recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Resolves the registered holder on each call, which only works after registration has
        // run.
        return ModRecipes.IMAG_FUSOR_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.IMAG_FUSOR.get();
    }

    /** Serializer delegating to the record's CODEC/STREAM_CODEC. */
    public static final class Serializer implements RecipeSerializer<ImagFusorRecipe> {
        @Override
        public MapCodec<ImagFusorRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ImagFusorRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
