/*
 * Moves the player's CPData to the client. of() turns it into an NBT compound with CPData.CODEC,
 * and the handler decodes that compound with the same codec before storing it as the CP_DATA
 * attachment.
 */
package com.bribevan.network;

import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: the player's CP data. */
public record SyncCPDataPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SyncCPDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_cp_data"));

    public static final StreamCodec<ByteBuf, SyncCPDataPayload> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
            .map(SyncCPDataPayload::new, SyncCPDataPayload::data);

    public static SyncCPDataPayload of(CPData data) {
        // The record holds only the encoded tag, not the CPData instance.
        return new SyncCPDataPayload(PayloadTags.encode(CPData.CODEC, data));
    }

    @Override
    public Type<SyncCPDataPayload> type() {
        return TYPE;
    }

    static void handle(SyncCPDataPayload payload, IPayloadContext context) {
        // An empty decode result leaves the client's current CP data unchanged.
        PayloadTags.decode(CPData.CODEC, payload.data(), "CP data")
                .ifPresent(data -> context.player().setData(ModAttachments.CP_DATA, data));
    }
}
