/*
 * Carries one channel-tagged NBT message for a numbered skill context in either direction and
 * routes it on arrival. The stream codec writes the context id as a var-int, then the channel as
 * UTF-8, then the compound tag, and reads them back in that order into the record constructor. The
 * handler chooses the destination from the packet flow: serverbound messages go to SkillContexts
 * along with the sending player, and any other flow goes to ClientSkillContexts.
 */
package com.bribevan.network;

import com.bribevan.ability.context.SkillContexts;
import com.bribevan.client.context.ClientSkillContexts;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A message on a skill context, carrying the channel name and a {@link CompoundTag}.
 * It travels either way: serverbound it goes to {@link SkillContexts}, clientbound to
 * {@link ClientSkillContexts}. The state of a context travels separately as
 * {@link SkillContextStatePayload}.
 */
public record SkillContextMessagePayload(int contextId, String channel, CompoundTag data) implements CustomPacketPayload {
    /**
     * SkillEffectPayload's codec uses this same bound, so both payloads accept the same channels;
     * a longer channel makes the string codec throw when encoding or decoding.
     */
    public static final int MAX_CHANNEL_LENGTH = 64;

    public static final Type<SkillContextMessagePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "skill_context_message"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillContextMessagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillContextMessagePayload::contextId,
            ByteBufCodecs.stringUtf8(MAX_CHANNEL_LENGTH), SkillContextMessagePayload::channel,
            ByteBufCodecs.COMPOUND_TAG, SkillContextMessagePayload::data,
            SkillContextMessagePayload::new
    );

    @Override
    public Type<SkillContextMessagePayload> type() {
        return TYPE;
    }

    static void handle(SkillContextMessagePayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.SERVERBOUND) {
            // A serverbound message whose sender is not a ServerPlayer is dropped without a reply.
            if (context.player() instanceof ServerPlayer player) {
                SkillContexts.handleClientMessage(player, payload.contextId(), payload.channel(), payload.data());
            }
        } else {
            ClientSkillContexts.handleMessage(payload.contextId(), payload.channel(), payload.data());
        }
    }
}
