// Stand-in for NeoForge: an ingredient with a required count.
package net.neoforged.neoforge.common.crafting;

import java.util.Arrays;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public final class SizedIngredient {
    // The ingredient's own fields plus an optional "count" (default 1) in the same object.
    public static final Codec<SizedIngredient> FLAT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SizedIngredient input, DynamicOps<T> ops, T prefix) {
            // In this stub a count of 1 is left out of the encoded object, while NeoForge's flat
            // codec always writes the count field.
            return Ingredient.CODEC_NONEMPTY.encode(input.ingredient, ops, prefix)
                    .flatMap(t -> input.count == 1 ? DataResult.success(t) : ops.mergeToMap(t, Map.of(ops.createString("count"), ops.createInt(input.count))));
        }

        @Override
        public <T> DataResult<Pair<SizedIngredient, T>> decode(DynamicOps<T> ops, T input) {
            int count = ops.getMap(input).result().map(m -> m.get("count")).map(c -> ops.getNumberValue(c, 1).intValue()).orElse(1);
            if (count < 1) return DataResult.error(() -> "Count must be positive: " + count);
            return Ingredient.CODEC_NONEMPTY.decode(ops, input).map(p -> Pair.of(new SizedIngredient(p.getFirst(), count), p.getSecond()));
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, SizedIngredient> STREAM_CODEC = StreamCodec.of((buf, s) -> {
        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, s.ingredient);
        buf.writeVarInt(s.count);
    }, buf -> new SizedIngredient(Ingredient.CONTENTS_STREAM_CODEC.decode(buf), buf.readVarInt()));

    private final Ingredient ingredient;
    private final int count;

    public SizedIngredient(Ingredient ingredient, int count) {
        if (count <= 0) throw new IllegalArgumentException("Size must be positive");
        this.ingredient = ingredient;
        this.count = count;
    }

    public static SizedIngredient of(ItemLike item, int count) {
        return new SizedIngredient(Ingredient.of(item), count);
    }

    public static SizedIngredient of(TagKey<Item> tag, int count) {
        return new SizedIngredient(Ingredient.of(tag), count);
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    public boolean test(ItemStack stack) {
        return ingredient.test(stack) && stack.getCount() >= count;
    }

    /**
     * In this stub every call builds new copies, while NeoForge keeps the array from the first
     * call and returns it again.
     */
    public ItemStack[] getItems() {
        return Arrays.stream(ingredient.getItems()).map(s -> s.copyWithCount(count)).toArray(ItemStack[]::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SizedIngredient s && count == s.count && ingredient.equals(s.ingredient);
    }

    @Override
    public int hashCode() {
        return ingredient.hashCode() * 31 + count;
    }

    @Override
    public String toString() {
        return count + "x " + ingredient;
    }
}
