// Stand-in for the host (Minecraft): a furnace-like recipe of one ingredient.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    protected final RecipeType<?> type;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    public AbstractCookingRecipe(RecipeType<?> type, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @FunctionalInterface
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime);
    }

    /**
     * The codec reads no "category" field, unlike Minecraft's cooking codec, which also reads a
     * category that defaults to misc.
     */
    static <T extends AbstractCookingRecipe> MapCodec<T> codec(Factory<T> factory, int defaultCookingTime) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(r -> r.ingredient),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(r -> r.experience),
                Codec.INT.optionalFieldOf("cookingtime", defaultCookingTime).forGetter(r -> r.cookingTime)
        ).apply(i, factory::create));
    }

    /**
     * Unlike Minecraft, the packet carries no category, only group, ingredient, result, experience
     * and cooking time in that order.
     */
    static <T extends AbstractCookingRecipe> StreamCodec<RegistryFriendlyByteBuf, T> streamCodec(Factory<T> factory) {
        return StreamCodec.of((buf, r) -> {
            buf.writeUtf(r.group);
            Ingredient.CONTENTS_STREAM_CODEC.encode(buf, r.ingredient);
            ItemStack.STREAM_CODEC.encode(buf, r.result);
            buf.writeFloat(r.experience);
            buf.writeVarInt(r.cookingTime);
        }, buf -> factory.create(buf.readUtf(), Ingredient.CONTENTS_STREAM_CODEC.decode(buf), ItemStack.STREAM_CODEC.decode(buf),
                buf.readFloat(), buf.readVarInt()));
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(ingredient);
        return list;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }
}
