/*
 * Carries one float, the arc length, which is encoded as a single float value. A mod-bus
 * subscriber registers it as a server-to-client payload under protocol version "1". When it
 * arrives, the handler spawns a weak arc at the receiving client's own player through ArcEffects.
 */
package com.bribevan.debug;

import com.bribevan.client.effect.ArcEffects;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Debug payload: tells a client to spawn a weak arc of the given length at its own player.
 */
@EventBusSubscriber(modid = "bribevan", bus = EventBusSubscriber.Bus.MOD)
public record DebugArcPayload(float length) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DebugArcPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "debug_arc"));

    public static final StreamCodec<ByteBuf, DebugArcPayload> STREAM_CODEC = ByteBufCodecs.FLOAT
            .map(DebugArcPayload::new, DebugArcPayload::length);

    @Override
    public Type<DebugArcPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered only in the play-to-client direction, so the handler runs on
        // the client and uses the local player from the context.
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, (DebugArcPayload payload, IPayloadContext context) ->
                ArcEffects.spawnWeakArc(context.player(), payload.length()));
    }
}
