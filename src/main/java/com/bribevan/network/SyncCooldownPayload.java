/*
 * Sends the whole cooldown state to the client as a list of entries, and the client replaces its
 * own copy with it. of() takes CooldownData's snapshot, and the codec writes the list's count
 * followed by each entry. The handler passes the list to applySnapshot on the receiving player's
 * CooldownData.
 */
package com.bribevan.network;

import com.bribevan.ability.data.CooldownData;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: a full snapshot of the cooldown state. See {@link CooldownData}.
 */
public record SyncCooldownPayload(List<CooldownData.Entry> entries) implements CustomPacketPayload {
    public static final Type<SyncCooldownPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "sync_cooldowns"));

    // At most 256 entries per snapshot.
    public static final StreamCodec<ByteBuf, SyncCooldownPayload> STREAM_CODEC = CooldownData.Entry.STREAM_CODEC.apply(
            ByteBufCodecs.<ByteBuf, CooldownData.Entry>list(256)
    ).map(SyncCooldownPayload::new, SyncCooldownPayload::entries);

    public static SyncCooldownPayload of(CooldownData data) {
        // The snapshot is what gets encoded, so if it holds more than the list limit, encoding
        // throws instead of truncating.
        return new SyncCooldownPayload(data.snapshot());
    }

    @Override
    public Type<SyncCooldownPayload> type() {
        return TYPE;
    }

    static void handle(SyncCooldownPayload payload, IPayloadContext context) {
        // The whole list is applied at once, not entry by entry.
        CooldownData.get(context.player()).applySnapshot(payload.entries());
    }
}
