/*
 * Moves this player's saved teleport locations to the client. of() encodes LocationData with its
 * codec into an NBT compound, the stream codec sends that compound as-is, and the handler decodes
 * it with the same codec and stores it as the LOCATION_DATA attachment.
 */
package com.bribevan.network;

import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.registry.ModAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: this player's saved locations. */
public record SyncLocationDataPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SyncLocationDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_location_data"));

    public static final StreamCodec<ByteBuf, SyncLocationDataPayload> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
            .map(SyncLocationDataPayload::new, SyncLocationDataPayload::data);

    public static SyncLocationDataPayload of(LocationData data) {
        // Only the encoded tag is kept, so later changes to the LocationData are not reflected in
        // this payload.
        return new SyncLocationDataPayload(PayloadTags.encode(LocationData.CODEC, data));
    }

    @Override
    public Type<SyncLocationDataPayload> type() {
        return TYPE;
    }

    static void handle(SyncLocationDataPayload payload, IPayloadContext context) {
        // If decoding yields nothing, the previous location attachment stays in place.
        PayloadTags.decode(LocationData.CODEC, payload.data(), "location data")
                .ifPresent(data -> context.player().setData(ModAttachments.LOCATION_DATA, data));
    }
}
