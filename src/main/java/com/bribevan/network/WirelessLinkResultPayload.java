/*
 * Reports one WirelessResult to the client and hands it to FreqTransmitterMode.onResult. The
 * result travels as its ordinal in a var-int: the convenience constructor turns the enum into that
 * number, and the handler maps it back through WirelessResult.values().
 */
package com.bribevan.network;

import com.bribevan.client.FreqTransmitterMode;
import com.bribevan.wireless.WirelessResult;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WirelessLinkResultPayload(int result) implements CustomPacketPayload {
    public static final Type<WirelessLinkResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "wireless_link_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessLinkResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WirelessLinkResultPayload::result,
            WirelessLinkResultPayload::new
    );

    public WirelessLinkResultPayload(WirelessResult result) {
        // Ordinals follow declaration order, so both ends must share the same WirelessResult order
        // for a number to map to the same result.
        this(result.ordinal());
    }

    @Override
    public Type<WirelessLinkResultPayload> type() {
        return TYPE;
    }

    static void handle(WirelessLinkResultPayload payload, IPayloadContext context) {
        WirelessResult[] all = WirelessResult.values();
        // Out-of-range values are ignored, so indexing the array cannot throw. For example, if
        // WirelessResult had 3 constants, a result of 3 or -1 would be dropped.
        if (payload.result() >= 0 && payload.result() < all.length) {
            FreqTransmitterMode.onResult(all[payload.result()]);
        }
    }
}
