/*
 * Moves the player's AbilityData from server to client as an NBT compound. of() encodes it through
 * AbilityData.CODEC using PayloadTags, and the stream codec writes the compound unchanged. The
 * handler decodes it with the same codec and stores the result as the ABILITY_DATA attachment on
 * the receiving player.
 */
package com.bribevan.network;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.registry.ModAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: the player's ability data. */
public record SyncAbilityDataPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SyncAbilityDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_ability_data"));

    public static final StreamCodec<ByteBuf, SyncAbilityDataPayload> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
            .map(SyncAbilityDataPayload::new, SyncAbilityDataPayload::data);

    public static SyncAbilityDataPayload of(AbilityData data) {
        // Encoding happens on the sender, so only NBT crosses the wire and the receiver needs the
        // matching codec to rebuild it.
        return new SyncAbilityDataPayload(PayloadTags.encode(AbilityData.CODEC, data));
    }

    @Override
    public Type<SyncAbilityDataPayload> type() {
        return TYPE;
    }

    static void handle(SyncAbilityDataPayload payload, IPayloadContext context) {
        // When decoding yields nothing, setData is skipped and the client keeps its previous
        // ability data.
        PayloadTags.decode(AbilityData.CODEC, payload.data(), "ability data")
                .ifPresent(data -> context.player().setData(ModAttachments.ABILITY_DATA, data));
    }
}
