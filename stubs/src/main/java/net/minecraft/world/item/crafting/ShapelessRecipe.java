// Stand-in for the host (Minecraft): a crafting recipe whose ingredients may lie anywhere.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's recipe, it keeps no crafting book category, so neither codec writes or reads
 * one, and the network byte layout differs from the game's.
 */
public class ShapelessRecipe implements CraftingRecipe {
    public static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapelessRecipe::getGroup),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
            Ingredient.CODEC_NONEMPTY.listOf(1, 9).fieldOf("ingredients").forGetter(r -> r.ingredients)
    ).apply(i, (g, res, list) -> new ShapelessRecipe(g, res, toList(list))));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.of((buf, r) -> {
        buf.writeUtf(r.group);
        buf.writeVarInt(r.ingredients.size());
        for (Ingredient in : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, in);
        ItemStack.STREAM_CODEC.encode(buf, r.result);
    }, buf -> {
        String group = buf.readUtf();
        int n = buf.readVarInt();
        List<Ingredient> list = new ArrayList<>();
        for (int k = 0; k < n; k++) list.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
        return new ShapelessRecipe(group, ItemStack.STREAM_CODEC.decode(buf), toList(list));
    });

    final String group;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.result = result;
        this.ingredients = ingredients;
    }

    private static NonNullList<Ingredient> toList(List<Ingredient> list) {
        NonNullList<Ingredient> out = NonNullList.create();
        out.addAll(list);
        return out;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        return assign(stacks, 0, new boolean[ingredients.size()]);
    }

    // Tries every ingredient for each stack in turn, so overlapping ingredients still match.
    private boolean assign(List<ItemStack> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int k = 0; k < ingredients.size(); k++) {
            if (!used[k] && ingredients.get(k).test(stacks.get(index))) {
                used[k] = true;
                if (assign(stacks, index + 1, used)) return true;
                used[k] = false;
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        return w * h >= ingredients.size();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }
}
