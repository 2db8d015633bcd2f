/*
 * Asks the server to start a skill under a context id supplied by the sender. The codec writes the
 * id as a var-int and the skill by its registry id. The handler forwards the request to
 * SkillContexts.start only when the packet's player is a ServerPlayer.
 */
package com.bribevan.network;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A request to start a context-managed skill — see {@link SkillContexts}.
 *
 * @param contextId the id of the new context
 * @param skill     the skill requested
 */
public record StartSkillPayload(int contextId, Skill skill) implements CustomPacketPayload {
    public static final Type<StartSkillPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "start_skill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StartSkillPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StartSkillPayload::contextId,
            ByteBufCodecs.registry(AbilityRegistries.SKILL_KEY), StartSkillPayload::skill,
            StartSkillPayload::new
    );

    @Override
    public Type<StartSkillPayload> type() {
        return TYPE;
    }

    static void handle(StartSkillPayload payload, IPayloadContext context) {
        // This pattern limits handling to the server side, where the sender is a ServerPlayer, and
        // also binds that sender for the call.
        if (context.player() instanceof ServerPlayer player) {
            SkillContexts.start(player, payload.contextId(), payload.skill());
        }
    }
}
