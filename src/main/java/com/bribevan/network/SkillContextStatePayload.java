/*
 * Tells the client the state of a context numbered by the server, and hands the id and state
 * unchanged to ClientSkillContexts. The codec writes the id as a var-int, followed by the state.
 */
package com.bribevan.network;

import com.bribevan.client.context.ClientSkillContexts;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the state of a skill context, handed to {@link ClientSkillContexts}.
 */
public record SkillContextStatePayload(int contextId, State state) implements CustomPacketPayload {
    public enum State { ALIVE, REJECTED, TERMINATED, KEEP_ALIVE }

    public static final Type<SkillContextStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "skill_context_state"));

    /**
     * The state is written by its ordinal, so reordering the State constants changes what each
     * value on the wire means.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillContextStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillContextStatePayload::contextId,
            NeoForgeStreamCodecs.enumCodec(State.class), SkillContextStatePayload::state,
            SkillContextStatePayload::new
    );

    @Override
    public Type<SkillContextStatePayload> type() {
        return TYPE;
    }

    static void handle(SkillContextStatePayload payload, IPayloadContext context) {
        // No flow or player check is made here; the state goes straight to the client-side
        // registry.
        ClientSkillContexts.handleState(payload.contextId(), payload.state());
    }
}
