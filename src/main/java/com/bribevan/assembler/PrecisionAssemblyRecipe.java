/*
 * Describes a recipe with one result and exactly three stages. It is read from data files through
 * CODEC, whose validate step enforces the stage count and the per-stage piece rule, and sent to
 * clients through STREAM_CODEC, which decodes without that check. matches succeeds if any stage
 * matches the input at its own index. assemble hands out a copy of the result, and the type and
 * serializer come from PrecisionAssemblerRegistry.
 */
package com.bribevan.assembler;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A three-stage precision assembly recipe. Stage 1 may not use the intermediate piece {@code P};
 * stages 2 and 3 must each use it exactly once.
 */
public record PrecisionAssemblyRecipe(ItemStack result, List<AssemblyStage> stages)
        implements Recipe<AssemblyInput> {

    /**
     * Both validate and its loop use this, so valid stage indices run from 0 to 2.
     */
    public static final int STAGES = 3;

    public static final MapCodec<PrecisionAssemblyRecipe> CODEC = RecordCodecBuilder.<PrecisionAssemblyRecipe>mapCodec(i -> i.group(
                    ItemStack.STRICT_CODEC.fieldOf("result").forGetter(PrecisionAssemblyRecipe::result),
                    AssemblyStage.CODEC.listOf().fieldOf("stages").forGetter(PrecisionAssemblyRecipe::stages))
            .apply(i, PrecisionAssemblyRecipe::new))
            .validate(PrecisionAssemblyRecipe::validate);

    public static final StreamCodec<RegistryFriendlyByteBuf, PrecisionAssemblyRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.STREAM_CODEC, PrecisionAssemblyRecipe::result,
                    AssemblyStage.STREAM_CODEC.apply(ByteBufCodecs.list()), PrecisionAssemblyRecipe::stages,
                    PrecisionAssemblyRecipe::new);

    /** Compact canonical constructor: always a defensive, immutable stage list. */
    public PrecisionAssemblyRecipe {
        // List.copyOf also throws NullPointerException when the list or any stage in it is null.
        stages = List.copyOf(stages);
    }

    /** Three stages, with stage 1 free of the intermediate piece. */
    private static DataResult<PrecisionAssemblyRecipe> validate(PrecisionAssemblyRecipe recipe) {
        // The checks run in order and return at the first failure, so a file with two stages
        // reports only "needs exactly 3 stages, got 2".
        if (recipe.stages().size() != STAGES) {
            return DataResult.error(() -> "precision assembly needs exactly " + STAGES
                    + " stages, got " + recipe.stages().size());
        }
        if (recipe.stages().get(0).pieceCount() != 0) {
            return DataResult.error(() -> "stage 1 cannot use the intermediate piece 'P'");
        }
        // Every later stage must use the intermediate piece exactly once.
        for (int s = 1; s < STAGES; s++) {
            if (recipe.stages().get(s).pieceCount() != 1) {
                // Copies the loop index into a final local so the lambda can capture it, and
                // shifts it to a 1-based stage number: s = 1 reports "stage 2".
                final int stage = s + 1;
                return DataResult.error(
                        () -> "stage " + stage + " must use the intermediate piece 'P' exactly once");
            }
        }
        return DataResult.success(recipe);
    }

    /**
     * Delegates bounds checking to List.get, so an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public AssemblyStage stage(int index) {
        return stages.get(index);
    }

    @Override
    public boolean matches(AssemblyInput input, Level level) {
        // Stops at the first stage that matches the input at its index. Level is unused, and each
        // stage check gets null as its second argument.
        for (int s = 0; s < stages.size(); s++) {
            if (stages.get(s).matches(input, null, s)) return true;
        }
        return false;
    }

    @Override
    public ItemStack assemble(AssemblyInput input, HolderLookup.Provider registries) {
        // Returns a copy so that changing the crafted stack never alters the stored result.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Accepts any grid up to 3 by 3.
        return width <= 3 && height <= 3;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Returns the stored stack itself, shared by every caller, so it must not be modified.
        return result;
    }

    @Override
    public boolean isSpecial() {
        // Special recipes are left out of the vanilla recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Resolves the holder on each call, which only works after registration has completed.
        return PrecisionAssemblerRegistry.RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return PrecisionAssemblerRegistry.RECIPE_TYPE.get();
    }

    /** Codec-backed serializer. */
    public static final class Serializer implements RecipeSerializer<PrecisionAssemblyRecipe> {
        @Override
        public MapCodec<PrecisionAssemblyRecipe> codec() {
            // The same validating codec as the CODEC field.
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, PrecisionAssemblyRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
