// Stand-in for the host (Minecraft): a count of an item with its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    // Component changes by registry id; a removed default is written as "!id" with an empty map.
    public static final Codec<Map<DataComponentType<?>, Optional<Object>>> PATCH_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Optional<Object>> input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<Object>> e : input.entrySet()) {
                DataComponentType<?> type = e.getKey();
                Codec<Object> codec = (Codec<Object>) type.codec();
                if (codec == null) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (e.getValue().isEmpty()) {
                    out.put(ops.createString("!" + id), ops.createMap(Map.of()));
                } else {
                    DataResult<T> v = codec.encodeStart(ops, e.getValue().get());
                    if (v.error().isPresent()) return v;
                    out.put(ops.createString(id.toString()), v.getOrThrow());
                }
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Optional<Object>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<Object>> out = new HashMap<>();
                for (Pair<T, T> p : entries.toList()) {
                    String key = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
                    if (type == null) return DataResult.error(() -> "Unknown component type: " + key);
                    if (removed) {
                        out.put(type, Optional.empty());
                        continue;
                    }
                    if (type.codec() == null) continue;
                    DataResult<? extends Object> v = type.codec().parse(ops, p.getSecond());
                    if (v.error().isPresent()) return DataResult.error(() -> "Bad component " + key + ": " + v.error().get().message());
                    out.put(type, Optional.of(v.getOrThrow()));
                }
                return DataResult.success(Pair.of(out, ops.empty()));
            });
        }
    };
    /**
     * Unlike Minecraft, whose id field rejects air, an air id decodes here to an empty stack
     * instead of an error.
     */
    public static final Codec<ItemStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(s -> s.patch)
    ).apply(i, ItemStack::fromParts)));
    /**
     * Minecraft's strict codec also validates component values and rejects a count above the
     * stack's maximum; this one only rejects empty stacks.
     */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(s -> s.isEmpty()
            ? DataResult.error(() -> "Empty item stack") : DataResult.success(s));
    // Like CODEC, but the empty stack is written and read as an empty map.
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> m = ops.getMapValues(input);
            if (m.result().isPresent() && m.result().get().findAny().isEmpty()) return DataResult.success(Pair.of(EMPTY, ops.empty()));
            return CODEC.decode(ops, input);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        // Minecraft throws netty's EncoderException here and DecoderException when reading; this
        // stub throws IllegalStateException for both.
        if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        writeStack(buf, stack);
    }, buf -> {
        ItemStack s = readStack(buf);
        if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        return s;
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, java.util.List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of((buf, list) -> {
        buf.writeVarInt(list.size());
        for (ItemStack s : list) writeStack(buf, s);
    }, buf -> {
        int n = buf.readVarInt();
        java.util.List<ItemStack> out = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(readStack(buf));
        return out;
    });

    @Nullable
    private final Item item;
    private int count;
    // Overrides of the item's default components; an empty Optional marks a removed default.
    private final Map<DataComponentType<?>, Optional<Object>> patch;

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.patch = new HashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.patch = new HashMap<>();
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void consume(int amount, @Nullable net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.patch.putAll(patch);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<Object> o = patch.get(type);
        if (o != null) return (T) o.orElse(null);
        return (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<?>) type);
        if (value == null) {
            remove(type);
        } else if (Objects.equals(item.components().get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    public void applyComponentsPatch(Map<DataComponentType<?>, Optional<Object>> changes) {
        if (this == EMPTY) return;
        changes.forEach((type, value) -> {
            if (value.isPresent()) set(type, cast(value.get()));
            else remove(type);
        });
    }

    public void applyComponents(net.minecraft.core.component.DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) set(type, cast(components.get(type)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static ItemStack fromParts(Item item, int count, Map<DataComponentType<?>, Optional<Object>> patch) {
        ItemStack s = new ItemStack(item, count);
        s.applyComponentsPatch(patch);
        return s;
    }

    @SuppressWarnings("unchecked")
    private static void writeStack(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
        java.util.List<Map.Entry<DataComponentType<?>, Optional<Object>>> entries = new java.util.ArrayList<>();
        // Components without a network codec stay on the sending side.
        for (Map.Entry<DataComponentType<?>, Optional<Object>> e : stack.patch.entrySet()) if (e.getKey().streamCodec() != null) entries.add(e);
        // The patch layout differs from Minecraft's, which writes the counts of set and removed
        // components first, then the set entries, then the removed ids, so only readStack here can
        // read it.
        buf.writeVarInt(entries.size());
        for (Map.Entry<DataComponentType<?>, Optional<Object>> e : entries) {
            buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
            buf.writeBoolean(e.getValue().isPresent());
            if (e.getValue().isPresent()) ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue().get());
        }
    }

    private static ItemStack readStack(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
        Map<DataComponentType<?>, Optional<Object>> patch = new HashMap<>();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
            patch.put(type, buf.readBoolean() ? Optional.of(type.streamCodec().decode(buf)) : Optional.empty());
        }
        return fromParts(item, count, patch);
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // Minecraft logs a failed parse and keeps a partial result when there is one; this returns
        // empty with no log.
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Nullable
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    public int getMaxStackSize() {
        if (isEmpty()) return 64;
        // Minecraft reads this component with a default of 1, as getMaxDamage does with 0, and
        // never falls back to the item; here a removed component falls back to the item's value.
        Integer v = get(DataComponents.MAX_STACK_SIZE);
        return v != null ? v : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public int getMaxDamage() {
        Integer v = isEmpty() ? null : get(DataComponents.MAX_DAMAGE);
        return v != null ? v : isEmpty() ? 0 : item.getMaxDamage();
    }

    public boolean isDamageableItem() {
        // Minecraft instead requires both the max-damage and damage components to be present,
        // without checking that the maximum is above zero.
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    public int getDamageValue() {
        Integer v = get(DataComponents.DAMAGE);
        return v == null ? 0 : Math.max(0, Math.min(v, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public boolean isEnchanted() {
        Object e = get(DataComponents.ENCHANTMENTS);
        return e instanceof net.minecraft.world.item.enchantment.ItemEnchantments ie && !ie.isEmpty();
    }

    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        net.minecraft.world.item.enchantment.EnchantmentHelper.updateEnchantments(this, m -> m.upgrade(enchantment, level));
    }

    public boolean supportsEnchantment(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) {
        return enchantment.value().isSupportedItem(this);
    }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Minecraft first refuses blocks a player may not place on in adventure mode and records
        // the item-used statistic; this stub does neither.
        return getItem().useOn(context);
    }

    @Nullable
    public net.minecraft.world.food.FoodProperties getFoodProperties(@Nullable net.minecraft.world.entity.LivingEntity entity) {
        return get(DataComponents.FOOD);
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public boolean hasFoil() {
        // Minecraft lets the glint-override component decide first; this stub ignores it.
        return !isEmpty() && item.isFoil(this);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        // Minecraft checks the item-name component before the item's own name; this stub skips it.
        if (name != null) return name;
        return getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
