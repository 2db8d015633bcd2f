// Stand-in for the host (NeoForge): extra network codecs.
package net.neoforged.neoforge.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class NeoForgeStreamCodecs {
    private NeoForgeStreamCodecs() {
    }

    public static <V extends Enum<V>> StreamCodec<FriendlyByteBuf, V> enumCodec(Class<V> type) {
        return StreamCodec.of(FriendlyByteBuf::writeEnum, b -> b.readEnum(type));
    }

    public static <B extends ByteBuf, V> StreamCodec<B, V> lazy(java.util.function.Supplier<StreamCodec<B, V>> supplier) {
        return StreamCodec.of((b, v) -> supplier.get().encode(b, v), b -> supplier.get().decode(b));
    }
}
