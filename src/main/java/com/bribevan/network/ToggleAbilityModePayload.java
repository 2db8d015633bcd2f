/*
 * Empty serverbound request that flips the sender's activation in CPData. The handler ignores
 * senders that are not server players. It then refuses players whose AbilityData has no category
 * and plays the deny sound to them. Otherwise it passes the negated current activation, together
 * with the player, to setActivated.
 */
package com.bribevan.network;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModSounds;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: toggle the activation in {@link CPData}.
 */
public record ToggleAbilityModePayload() implements CustomPacketPayload {
    public static final Type<ToggleAbilityModePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "toggle_ability_mode"));

    public static final ToggleAbilityModePayload INSTANCE = new ToggleAbilityModePayload();
    /**
     * With no fields there is nothing to write, and decoding always returns INSTANCE.
     */
    public static final StreamCodec<ByteBuf, ToggleAbilityModePayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<ToggleAbilityModePayload> type() {
        return TYPE;
    }

    static void handle(ToggleAbilityModePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (!AbilityData.get(player).hasCategory()) {
            // Players without a category can't activate; play the deny sound instead.
            player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
            return;
        }
        CPData cp = CPData.get(player);
        // The new value comes from the server's own state, not from the client, so each accepted
        // request alternates the state; for example, active becomes inactive, and the next request
        // makes it active again.
        cp.setActivated(player, !cp.isActivated());
    }
}
