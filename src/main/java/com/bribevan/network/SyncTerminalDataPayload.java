/*
 * Moves this player's TerminalData to the client. of() encodes it to an NBT compound with
 * TerminalData.CODEC, the stream codec writes that compound unchanged, and the handler decodes it
 * with the same codec and installs it as the TERMINAL_DATA attachment.
 */
package com.bribevan.network;

import com.bribevan.registry.ModAttachments;
import com.bribevan.terminal.TerminalData;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: this player's terminal data. */
public record SyncTerminalDataPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SyncTerminalDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_terminal_data"));

    public static final StreamCodec<ByteBuf, SyncTerminalDataPayload> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
            .map(SyncTerminalDataPayload::new, SyncTerminalDataPayload::data);

    public static SyncTerminalDataPayload of(TerminalData data) {
        // The encoding is fixed when the payload is built, so changes to the TerminalData made
        // afterwards are not sent.
        return new SyncTerminalDataPayload(PayloadTags.encode(TerminalData.CODEC, data));
    }

    @Override
    public Type<SyncTerminalDataPayload> type() {
        return TYPE;
    }

    static void handle(SyncTerminalDataPayload payload, IPayloadContext context) {
        // When decoding produces nothing, no attachment is written and the old terminal data
        // remains.
        PayloadTags.decode(TerminalData.CODEC, payload.data(), "terminal data")
                .ifPresent(data -> context.player().setData(ModAttachments.TERMINAL_DATA, data));
    }
}
