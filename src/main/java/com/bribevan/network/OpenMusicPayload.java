/*
 * Tells the server to open the music terminal for the sending player through MusicActions.open.
 * The payload is empty, so the request is the packet type alone.
 */
package com.bribevan.network;

import com.bribevan.music.MusicActions;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Opens the music terminal. */
public record OpenMusicPayload() implements CustomPacketPayload {

    public static final Type<OpenMusicPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "open_music"));

    // the packet carries no data
    public static final StreamCodec<ByteBuf, OpenMusicPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenMusicPayload());

    @Override
    public Type<OpenMusicPayload> type() {
        return TYPE;
    }

    static void handle(OpenMusicPayload payload, IPayloadContext context) {
        // Only a ServerPlayer is acted on, and any conditions for opening are left to
        // MusicActions.open.
        if (context.player() instanceof ServerPlayer player) {
            MusicActions.open(player);
        }
    }
}
