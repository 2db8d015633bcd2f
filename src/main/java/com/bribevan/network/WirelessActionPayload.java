package com.bribevan.network;

import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessActions.Action;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A wireless action request from the client; handled by {@link WirelessActions}.
 *
 * <p>The action determines what the two strings {@code a} and {@code b} mean.</p>
 */
public record WirelessActionPayload(Action action, BlockPos pos, Optional<BlockPos> target,
                                    String a, String b) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WirelessActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "wireless_action"));

    // The action travels as its ordinal; on decode the ordinal is wrapped into range
    // instead of failing.
    private static final StreamCodec<ByteBuf, Action> ACTION = ByteBufCodecs.VAR_INT.map(
            i -> Action.values()[Math.floorMod(i, Action.values().length)], Enum::ordinal
    );

    /**
     * As an example of the ordinal wrap, with four actions a sent 5 decodes as index 1 and -1 as
     * index 3. Each of a and b is capped at 64 characters. The target is sent with a presence
     * flag.
     */
    public static final StreamCodec<ByteBuf, WirelessActionPayload> STREAM_CODEC = StreamCodec.composite(
            ACTION, WirelessActionPayload::action,
            BlockPos.STREAM_CODEC, WirelessActionPayload::pos,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), WirelessActionPayload::target,
            ByteBufCodecs.stringUtf8(64), WirelessActionPayload::a,
            ByteBufCodecs.stringUtf8(64), WirelessActionPayload::b,
            WirelessActionPayload::new
    );

    /** Convenience constructor for the actions that take no arguments. */
    public WirelessActionPayload(Action action, BlockPos pos) {
        // Actions without arguments send no target and two empty strings, which still pass through
        // the codec.
        this(action, pos, Optional.empty(), "", "");
    }

    @Override
    public String toString() {
        // Only the action and position are printed. The target and both strings are left out.
        return "WirelessActionPayload[" + action + " @ " + pos.toShortString() + "]";
    }

    @Override
    public CustomPacketPayload.Type<WirelessActionPayload> type() {
        return TYPE;
    }

    static void handle(WirelessActionPayload payload, IPayloadContext context) {
        // A sender that is not a ServerPlayer is dropped before WirelessActions sees the payload.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        WirelessActions.handle(player, payload);
    }
}
