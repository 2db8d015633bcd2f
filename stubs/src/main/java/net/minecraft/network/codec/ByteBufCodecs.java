// Stand-in for the host (Minecraft): the common network codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    /**
     * Decoding here sets no size quota; Minecraft's tag codec reads under an accounter capped at 2
     * MiB.
     */
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) return c;
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((b, o) -> {
            b.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(b, v));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((b, c) -> {
            // Size errors throw IllegalStateException here; Minecraft throws netty's
            // EncoderException when writing and DecoderException when reading.
            if (c.size() > maxSize) throw new IllegalStateException(c.size() + " elements exceeded max size of: " + maxSize);
            FriendlyByteBuf.writeVarInt(b, c.size());
            for (V v : c) codec.encode(b, v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
            C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) c.add(codec.decode(b));
            return c;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) { return codec -> collection(ArrayList::new, codec, maxSize); }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > maxSize) throw new IllegalStateException(m.size() + " elements exceeded max size of: " + maxSize);
            FriendlyByteBuf.writeVarInt(b, m.size());
            m.forEach((k, v) -> {
                keyCodec.encode(b, k);
                valueCodec.encode(b, v);
            });
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) {
                K k = keyCodec.decode(b);
                m.put(k, valueCodec.decode(b));
            }
            return m;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeVarInt(b, toId.applyAsInt(v)), b -> byId.apply(FriendlyByteBuf.readVarInt(b)));
    }

    // Registry entries travel by their id string.
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Minecraft instead writes each entry's numeric registry id as a VarInt.
        return StreamCodec.of((b, v) -> {
            ResourceLocation id = b.registryAccess().<T>registryOrThrow(key).getKey(v);
            if (id == null) throw new IllegalStateException("Can't find id for '" + v + "' in registry " + key);
            FriendlyByteBuf.writeUtf(b, id.toString(), FriendlyByteBuf.MAX_STRING_LENGTH);
        }, b -> {
            ResourceLocation id = ResourceLocation.parse(FriendlyByteBuf.readUtf(b, FriendlyByteBuf.MAX_STRING_LENGTH));
            T v = b.registryAccess().<T>registryOrThrow(key).get(id);
            if (v == null) throw new IllegalStateException("No entry " + id + " in registry " + key);
            return v;
        });
    }
}
