// Stand-in for the host (Minecraft): a test for an item, from listed items or item tags.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    public record Value(@Nullable Item item, @Nullable TagKey<Item> tag) {
        List<ItemStack> stacks() {
            if (item != null) return List.of(new ItemStack(item));
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(h.value()));
            return out;
        }
    }

    private static final Codec<Value> VALUE_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Value input, DynamicOps<T> ops, T prefix) {
            String key = input.item() != null ? "item" : "tag";
            String id = input.item() != null ? BuiltInRegistries.ITEM.getKey(input.item()).toString() : input.tag().location().toString();
            return ops.mergeToMap(prefix, Map.of(ops.createString(key), ops.createString(id)));
        }

        @Override
        public <T> DataResult<Pair<Value, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T item = map.get("item");
                T tag = map.get("tag");
                // When a value has both "item" and "tag", the item is taken and the tag ignored
                // here; Minecraft's ingredient codec rejects such a value as ambiguous.
                if (item != null) {
                    return ops.getStringValue(item).flatMap(s -> {
                        Item it = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(s)).orElse(null);
                        if (it == null || it == Items.AIR) return DataResult.error(() -> "Unknown item: " + s);
                        return DataResult.success(Pair.of(new Value(it, null), ops.empty()));
                    });
                }
                if (tag != null) {
                    return ops.getStringValue(tag).map(s -> Pair.of(new Value(null, TagKey.create(Registries.ITEM, ResourceLocation.parse(s))), ops.empty()));
                }
                return DataResult.error(() -> "Ingredient needs \"item\" or \"tag\": " + input);
            });
        }
    };

    // NeoForge's "neoforge:components" ingredient: the listed items (ids or a #tag) carrying exactly (strict) or at least the components.
    private record Components(Map<DataComponentType<?>, Optional<Object>> patch, boolean strict) {
        boolean test(ItemStack stack) {
            if (strict) return ItemStack.isSameItemSameComponents(stack, apply(new ItemStack(stack.getItem())));
            return patch.entrySet().stream().allMatch(e -> Objects.equals(stack.get(e.getKey()), e.getValue().orElse(null)));
        }

        ItemStack apply(ItemStack stack) {
            stack.applyComponentsPatch(patch);
            return stack;
        }
    }

    private static final Codec<Value> ITEM_OR_TAG = Codec.STRING.comapFlatMap(s -> {
        if (s.startsWith("#")) return DataResult.success(new Value(null, TagKey.create(Registries.ITEM, ResourceLocation.parse(s.substring(1)))));
        Item it = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(s)).orElse(null);
        return it == null || it == Items.AIR ? DataResult.error(() -> "Unknown item: " + s) : DataResult.success(new Value(it, null));
    }, v -> v.item() != null ? BuiltInRegistries.ITEM.getKey(v.item()).toString() : "#" + v.tag().location());
    private static final MapCodec<Ingredient> COMPONENTS_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.withAlternative(ITEM_OR_TAG.listOf(), ITEM_OR_TAG.xmap(List::of, l -> l.get(0))).fieldOf("items").forGetter(in -> in.values),
            ItemStack.PATCH_CODEC.fieldOf("components").forGetter(in -> in.components.patch()),
            Codec.BOOL.optionalFieldOf("strict", false).forGetter(in -> in.components.strict())
    ).apply(i, (values, patch, strict) -> new Ingredient(values, new Components(patch, strict))));
    private static final String COMPONENTS_TYPE = "neoforge:components";

    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            if (input.components != null) {
                return COMPONENTS_CODEC.codec().encode(input, ops, prefix).flatMap(t -> ops.mergeToMap(t, ops.createString("type"), ops.createString(COMPONENTS_TYPE)));
            }
            if (input.values.size() == 1) return VALUE_CODEC.encode(input.values.get(0), ops, prefix);
            return VALUE_CODEC.listOf().encode(input.values, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            if (ops.getMapValues(input).result().isPresent()) {
                T type = ops.getMap(input).result().map(m -> m.get("type")).orElse(null);
                if (type != null) {
                    String name = ops.getStringValue(type).result().orElse("");
                    // Only the "neoforge:components" type is known here, so any other typed
                    // ingredient fails to decode; NeoForge also registers types such as compound,
                    // difference and intersection.
                    if (!name.equals(COMPONENTS_TYPE)) return DataResult.error(() -> "Unknown ingredient type: " + name);
                    return COMPONENTS_CODEC.codec().decode(ops, input);
                }
                return VALUE_CODEC.decode(ops, input).map(p -> Pair.of(new Ingredient(List.of(p.getFirst())), p.getSecond()));
            }
            return VALUE_CODEC.listOf().decode(ops, input).map(p -> Pair.of(new Ingredient(p.getFirst()), p.getSecond()));
        }
    };
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.values.isEmpty()
            ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(i));
    // Sends the matching stacks; the receiving side tests against exactly those items.
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = ItemStack.OPTIONAL_LIST_STREAM_CODEC.map(
            list -> list.isEmpty() ? EMPTY : new Ingredient(list.stream().filter(s -> !s.isEmpty()).map(s -> new Value(s.getItem(), null)).toList()),
            i -> Arrays.asList(i.getItems()));

    private final List<Value> values;
    @Nullable
    private final Components components;

    private Ingredient(List<Value> values) {
        this(values, null);
    }

    private Ingredient(List<Value> values, @Nullable Components components) {
        this.values = List.copyOf(values);
        this.components = components;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(i -> new Value(i.asItem(), null)).toList());
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new Value(null, tag)));
    }

    // Every stack that matches (tags expanded as they are bound now).
    public ItemStack[] getItems() {
        Set<Item> seen = new LinkedHashSet<>();
        List<ItemStack> out = new ArrayList<>();
        for (Value v : values) {
            for (ItemStack s : v.stacks()) if (seen.add(s.getItem())) out.add(components == null ? s : components.apply(s));
        }
        return out.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (values.isEmpty()) return stack.isEmpty();
        for (Value v : values) {
            if (v.item() != null ? stack.is(v.item()) : stack.is(v.tag())) return components == null || components.test(stack);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && values.equals(i.values) && Objects.equals(components, i.components);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
