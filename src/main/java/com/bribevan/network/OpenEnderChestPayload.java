/*
 * Tells the server to open the ender chest app for the sending player. The payload has no fields,
 * so receiving the packet is the whole request.
 */
package com.bribevan.network;

import com.bribevan.terminal.EnderChestApp;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Opens the ender chest app for the sending player. */
public record OpenEnderChestPayload() implements CustomPacketPayload {

    public static final Type<OpenEnderChestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "open_ender_chest"));

    /**
     * The unit codec writes no bytes and decodes every packet to the same shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEnderChestPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenEnderChestPayload());

    @Override
    public Type<OpenEnderChestPayload> type() {
        return TYPE;
    }

    static void handle(OpenEnderChestPayload payload, IPayloadContext context) {
        // Opening happens only for a ServerPlayer, and this handler does no other checks before
        // calling EnderChestApp.open.
        if (context.player() instanceof ServerPlayer player) {
            EnderChestApp.open(player);
        }
    }
}
