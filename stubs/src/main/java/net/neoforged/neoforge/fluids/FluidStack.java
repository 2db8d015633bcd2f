// Stand-in for NeoForge: an amount (in millibuckets) of a fluid with its data components.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);
    /**
     * This codec accepts the empty fluid id, so a stack read here can name the empty fluid and
     * then count as empty. NeoForge's codec rejects that id with an error.
     */
    public static final Codec<FluidStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidStack::getAmount),
            ItemStack.PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(FluidStack::patch)
    ).apply(i, FluidStack::fromParts)));
    // Like CODEC, but the empty stack is written and read as an empty map.
    public static final Codec<FluidStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(FluidStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<FluidStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> m = ops.getMapValues(input);
            if (m.result().isPresent() && m.result().get().findAny().isEmpty()) return DataResult.success(Pair.of(EMPTY, ops.empty()));
            return CODEC.decode(ops, input);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(FluidStack::writeStack, FluidStack::readStack);

    @Nullable
    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components;

    private FluidStack(@Nullable Fluid fluid, int amount, boolean unused) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = new HashMap<>();
    }

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, true);
    }

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid.value(), amount, true);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(getFluid());
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    /**
     * Setting the amount of EMPTY is silently ignored in this stub, whereas NeoForge throws an
     * IllegalStateException.
     */
    public void setAmount(int amount) {
        if (this != EMPTY) this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public FluidStack copy() {
        if (isEmpty()) return EMPTY;
        FluidStack out = new FluidStack(fluid, amount);
        out.components.putAll(components);
        return out;
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack out = copy();
        out.setAmount(amount);
        return out;
    }

    public boolean is(Fluid fluid) {
        return getFluid() == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluidHolder().is(tag);
    }

    public boolean is(Holder<Fluid> holder) {
        return getFluid() == holder.value();
    }

    public boolean is(FluidType type) {
        return getFluidType() == type;
    }

    private Map<DataComponentType<?>, Optional<Object>> patch() {
        Map<DataComponentType<?>, Optional<Object>> out = new HashMap<>();
        components.forEach((k, v) -> out.put(k, Optional.of(v)));
        return out;
    }

    private static FluidStack fromParts(Fluid fluid, int amount, Map<DataComponentType<?>, Optional<Object>> patch) {
        FluidStack s = new FluidStack(fluid, amount);
        patch.forEach((k, v) -> v.ifPresent(o -> s.components.put(k, o)));
        return s;
    }

    /**
     * Components are written here as a count followed by a registry id and a value for each entry,
     * and types with no stream codec are skipped. NeoForge sends them with the vanilla component
     * patch codec, so these bytes do not match the library's.
     */
    @SuppressWarnings("unchecked")
    private static void writeStack(RegistryFriendlyByteBuf buf, FluidStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getAmount());
        buf.writeVarInt(BuiltInRegistries.FLUID.getId(stack.getFluid()));
        java.util.List<Map.Entry<DataComponentType<?>, Object>> entries = new java.util.ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) if (e.getKey().streamCodec() != null) entries.add(e);
        buf.writeVarInt(entries.size());
        for (Map.Entry<DataComponentType<?>, Object> e : entries) {
            buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
            ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue());
        }
    }

    private static FluidStack readStack(RegistryFriendlyByteBuf buf) {
        int amount = buf.readVarInt();
        if (amount <= 0) return EMPTY;
        FluidStack s = new FluidStack(BuiltInRegistries.FLUID.byId(buf.readVarInt()), amount);
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
            s.components.put(type, type.streamCodec().decode(buf));
        }
        return s;
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public static Optional<FluidStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (!isSameFluid(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a == b || a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    public static int hashFluidAndComponents(@Nullable FluidStack stack) {
        return stack == null ? 0 : Objects.hash(stack.getFluid(), stack.components);
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
