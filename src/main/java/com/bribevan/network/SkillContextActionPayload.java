/*
 * Carries one action on a skill context from the client to the server as a context id and an
 * action kind. The handler passes both, together with the sending player, to
 * SkillContexts.handleAction, which does all matching and checking.
 */
package com.bribevan.network;

import com.bribevan.ability.context.SkillContexts;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: an action on a skill context. */
public record SkillContextActionPayload(int contextId, Action action) implements CustomPacketPayload {

    /**
     * The enum codec writes each constant by its ordinal, so the order of these constants is part
     * of the wire format.
     */
    public enum Action {
        KEY_UP,
        KEY_ABORT,
        KEEP_ALIVE,
        TERMINATE
    }

    public static final Type<SkillContextActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "skill_context_action"));

    /**
     * The wire order is a varint context id followed by the action.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillContextActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillContextActionPayload::contextId,
            NeoForgeStreamCodecs.enumCodec(Action.class), SkillContextActionPayload::action,
            SkillContextActionPayload::new);

    @Override
    public Type<SkillContextActionPayload> type() {
        return TYPE;
    }

    static void handle(SkillContextActionPayload payload, IPayloadContext context) {
        // The context id arrives exactly as the client sent it, so SkillContexts.handleAction has
        // to handle ids that match no context of this player.
        if (context.player() instanceof ServerPlayer player) {
            SkillContexts.handleAction(player, payload.contextId(), payload.action());
        }
    }
}
