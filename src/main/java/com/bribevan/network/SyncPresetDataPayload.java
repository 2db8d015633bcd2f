/*
 * Moves the player's PresetData to the client. of() encodes it to NBT with PresetData.CODEC, and
 * the handler decodes it with the same codec and stores it as the PRESET_DATA attachment on the
 * receiving player.
 */
package com.bribevan.network;

import com.bribevan.ability.data.PresetData;
import com.bribevan.registry.ModAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: the player's presets. */
public record SyncPresetDataPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SyncPresetDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_preset_data"));

    public static final StreamCodec<ByteBuf, SyncPresetDataPayload> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
            .map(SyncPresetDataPayload::new, SyncPresetDataPayload::data);

    public static SyncPresetDataPayload of(PresetData data) {
        // Like the other sync payloads, the data crosses the wire as an NBT compound, not as a
        // typed stream.
        return new SyncPresetDataPayload(PayloadTags.encode(PresetData.CODEC, data));
    }

    @Override
    public Type<SyncPresetDataPayload> type() {
        return TYPE;
    }

    static void handle(SyncPresetDataPayload payload, IPayloadContext context) {
        // A failed decode leaves the client's presets as they were; setData runs only on success.
        PayloadTags.decode(PresetData.CODEC, payload.data(), "preset data")
                .ifPresent(data -> context.player().setData(ModAttachments.PRESET_DATA, data));
    }
}
