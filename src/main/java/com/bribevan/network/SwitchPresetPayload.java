/*
 * Empty serverbound request that advances the sender's active preset. The handler ignores it
 * unless the sender is a server player whose CPData is activated. In that case it cycles the
 * preset and plays the switch sound to that player.
 */
package com.bribevan.network;

import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.registry.ModSounds;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: advance the active preset. Only takes effect while the player's
 * ability is activated.
 */
public record SwitchPresetPayload() implements CustomPacketPayload {
    public static final Type<SwitchPresetPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "switch_preset"));

    public static final SwitchPresetPayload INSTANCE = new SwitchPresetPayload();
    /**
     * The payload has no fields, so nothing is written and every decode yields INSTANCE.
     */
    public static final StreamCodec<ByteBuf, SwitchPresetPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<SwitchPresetPayload> type() {
        return TYPE;
    }

    static void handle(SwitchPresetPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // While the ability is inactive the request is dropped silently, with no sound.
        if (!CPData.get(player).isActivated()) {
            return;
        }
        PresetData.get(player).cycleActive();
        // playNotifySound sends the sound only to this player.
        player.playNotifySound(ModSounds.PRESET_SWITCH.get(), SoundSource.PLAYERS, 1f, 1f);
    }
}
