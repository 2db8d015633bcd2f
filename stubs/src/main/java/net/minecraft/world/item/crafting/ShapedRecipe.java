// Stand-in for the host (Minecraft): a crafting recipe with a fixed pattern (mirroring allowed).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private record Raw(String group, Map<String, Ingredient> key, List<String> pattern, ItemStack result) {
    }

    /**
     * Encoding always fails here, and a "category" field is read neither here nor by the shapeless
     * codec; Minecraft can write shaped recipes back out and stores the category, misc when
     * absent.
     */
    public static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.<Raw>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(Raw::group),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Raw::key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Raw::pattern),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(Raw::result)
    ).apply(i, Raw::new)).flatXmap(ShapedRecipe::fromRaw, r -> DataResult.error(() -> "Encoding a shaped recipe is not supported"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of((buf, r) -> {
        buf.writeUtf(r.group);
        buf.writeVarInt(r.width);
        buf.writeVarInt(r.height);
        for (Ingredient in : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, in);
        ItemStack.STREAM_CODEC.encode(buf, r.result);
    }, buf -> {
        String group = buf.readUtf();
        int w = buf.readVarInt();
        int h = buf.readVarInt();
        NonNullList<Ingredient> list = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int k = 0; k < list.size(); k++) list.set(k, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
        return new ShapedRecipe(group, w, h, list, ItemStack.STREAM_CODEC.decode(buf));
    });

    final String group;
    final int width;
    final int height;
    final NonNullList<Ingredient> ingredients;
    final ItemStack result;

    public ShapedRecipe(String group, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.group = group;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    private static DataResult<ShapedRecipe> fromRaw(Raw raw) {
        List<String> rows = raw.pattern();
        if (rows.isEmpty() || rows.size() > 3) return DataResult.error(() -> "Invalid pattern: 1 to 3 rows");
        // The pattern is used as written, so blank border rows or columns stay part of it;
        // Minecraft shrinks them away first. For example, [" A", " A"] gives width 2 here, while
        // CraftingInput trims the grid to width 1, so the recipe never matches. Key symbols that
        // the pattern never uses, or that are longer than one character, are also accepted here,
        // while Minecraft rejects them.
        int w = rows.get(0).length();
        for (String row : rows) if (row.length() != w || w > 3) return DataResult.error(() -> "Invalid pattern: rows differ or are too wide");
        NonNullList<Ingredient> list = NonNullList.withSize(w * rows.size(), Ingredient.EMPTY);
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < w; x++) {
                String c = String.valueOf(rows.get(y).charAt(x));
                if (c.equals(" ")) continue;
                Ingredient in = raw.key().get(c);
                if (in == null) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                list.set(x + y * w, in);
            }
        }
        return DataResult.success(new ShapedRecipe(raw.group(), w, rows.size(), list, raw.result()));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient in = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!in.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        return w >= width && h >= height;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }
}
