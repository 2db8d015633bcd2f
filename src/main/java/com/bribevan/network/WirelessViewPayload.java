/*
 * Carries a wireless menu's view and latest result from server to client, and on receipt hands
 * them to the client's open menu. The codec writes the container id, then the view, then the
 * result ordinal. The handler drops the packet unless the player's open menu is a WirelessMenu
 * with the same id, then maps the ordinal back to a result or null.
 */
package com.bribevan.network;

import com.bribevan.wireless.WirelessMenu;
import com.bribevan.wireless.WirelessResult;
import com.bribevan.wireless.WirelessView;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: carries a read-only {@link WirelessView} for the open wireless menu, plus the
 * ordinal of the latest {@link WirelessResult} (out of range means none).
 */
public record WirelessViewPayload(int containerId, WirelessView view, int result) implements CustomPacketPayload {

    public static final Type<WirelessViewPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "wireless_view"));

    public static final StreamCodec<ByteBuf, WirelessViewPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WirelessViewPayload::containerId,
            WirelessView.STREAM_CODEC, WirelessViewPayload::view,
            ByteBufCodecs.VAR_INT, WirelessViewPayload::result,
            WirelessViewPayload::new);

    @Override
    public Type<WirelessViewPayload> type() {
        return TYPE;
    }

    static void handle(WirelessViewPayload payload, IPayloadContext context) {
        // A packet for a menu that has since closed or been replaced fails this id check and is
        // ignored.
        if (!(context.player().containerMenu instanceof WirelessMenu menu) || menu.containerId != payload.containerId()) {
            return;
        }
        WirelessResult latest = null;
        WirelessResult[] all = WirelessResult.values();
        // Any out-of-range ordinal, such as -1, leaves latest as null rather than throwing.
        if (payload.result() >= 0 && payload.result() < all.length) {
            latest = all[payload.result()];
        }
        menu.applyView(payload.view(), latest);
    }
}
