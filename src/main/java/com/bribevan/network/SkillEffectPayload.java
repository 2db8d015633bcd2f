/*
 * Carries one skill effect to the client, made up of a caster id, the skill, a context id, a
 * channel and NBT data, and passes the whole payload to SkillEffects.dispatch. The codec writes
 * the fields in record order and reuses SkillContextMessagePayload's channel bound, so an effect
 * channel follows the same length rule as a context message.
 */
package com.bribevan.network;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.client.context.SkillEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A skill effect of a caster, dispatched on the client through {@link SkillEffects}. */
public record SkillEffectPayload(int casterId, Skill skill, int contextId, String channel, CompoundTag data) implements CustomPacketPayload {
    public static final Type<SkillEffectPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "skill_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillEffectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillEffectPayload::casterId,
            ByteBufCodecs.registry(AbilityRegistries.SKILL_KEY), SkillEffectPayload::skill,
            ByteBufCodecs.VAR_INT, SkillEffectPayload::contextId,
            ByteBufCodecs.stringUtf8(SkillContextMessagePayload.MAX_CHANNEL_LENGTH), SkillEffectPayload::channel,
            ByteBufCodecs.COMPOUND_TAG, SkillEffectPayload::data,
            SkillEffectPayload::new
    );

    @Override
    public Type<SkillEffectPayload> type() {
        return TYPE;
    }

    static void handle(SkillEffectPayload payload, IPayloadContext context) {
        // Dispatch gets the payload as-is, with no flow or player check.
        SkillEffects.dispatch(payload);
    }
}
