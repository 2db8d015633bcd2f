/*
 * Lets a client ask the server to set or clear one preset slot. The server leaves all validation
 * to PresetRules.applyEdit and reacts only when the result is not OK, by resending the player's
 * presets and showing a rejection message.
 */
package com.bribevan.network;

import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.data.PresetRules;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Writes or clears one slot of a preset. */
public record EditPresetSlotPayload(int preset, int slot, Optional<ResourceLocation> skill)
        implements CustomPacketPayload {

    public static final Type<EditPresetSlotPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "edit_preset_slot"));

    /**
     * The wire order is varint preset index, varint slot index, then an optional skill id, where
     * an empty value means clear the slot.
     */
    public static final StreamCodec<ByteBuf, EditPresetSlotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, EditPresetSlotPayload::preset,
            ByteBufCodecs.VAR_INT, EditPresetSlotPayload::slot,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), EditPresetSlotPayload::skill,
            EditPresetSlotPayload::new);

    @Override
    public Type<EditPresetSlotPayload> type() {
        return TYPE;
    }

    static void handle(EditPresetSlotPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // An empty skill is passed on as null, which is how a clear request reaches applyEdit.
        PresetRules.Result result = PresetRules.applyEdit(player, payload.preset(), payload.slot(), payload.skill().orElse(null));
        if (result != PresetRules.Result.OK) {
            // a rejected edit must not leave the client believing it took effect
            DataSync.sendPreset(player, PresetData.get(player));
            // The second argument true sends the text to the action bar instead of the chat.
            player.displayClientMessage(Component.translatable("bribevan.preset.edit_rejected"), true);
        }
    }
}
