// Stand-in for the host (NeoForge): extra network codecs.
package net.neoforged.neoforge.network.codec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class NeoForgeStreamCodecs {
    private NeoForgeStreamCodecs() {
    }

    public static <V extends Enum<V>> StreamCodec<FriendlyByteBuf, V> enumCodec(Class<V> type) {
        return StreamCodec.of(FriendlyByteBuf::writeEnum, b -> b.readEnum(type));
    }
}
