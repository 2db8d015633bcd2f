/*
 * Carries an interferer action from the client to the server as a block position, an action kind,
 * an integer value and a short name. All checking and effects are left to
 * InterfererActions.handle, which receives the whole payload.
 */
package com.bribevan.network;

import com.bribevan.interferer.InterfererActions;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An interferer action aimed at the block at the given position. */
public record InterfererActionPayload(BlockPos pos, InterfererActions.Action action, int value, String name)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<InterfererActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "interferer_action"));

    // modulo, not clamping: an out-of-range id wraps to a real action rather than throwing
    private static final StreamCodec<ByteBuf, InterfererActions.Action> ACTION =
            ByteBufCodecs.VAR_INT.map(
                    i -> InterfererActions.Action.values()[Math.floorMod(i, InterfererActions.Action.values().length)],
                    InterfererActions.Action::ordinal);

    /**
     * The name is capped at 32 characters by the string codec, which holds on both encode and
     * decode.
     */
    public static final StreamCodec<ByteBuf, InterfererActionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, InterfererActionPayload::pos,
            ACTION, InterfererActionPayload::action,
            ByteBufCodecs.VAR_INT, InterfererActionPayload::value,
            ByteBufCodecs.stringUtf8(32), InterfererActionPayload::name,
            InterfererActionPayload::new);

    @Override
    public Type<InterfererActionPayload> type() {
        return TYPE;
    }

    static void handle(InterfererActionPayload payload, IPayloadContext context) {
        // Only a ServerPlayer is passed on, so nothing happens for a context without one.
        if (context.player() instanceof ServerPlayer player) {
            InterfererActions.handle(player, payload);
        }
    }
}
