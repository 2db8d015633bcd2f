package com.bribevan.wireless;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a wireless screen shows, built on the server: the device's name and owner, whether the
 * viewer may edit it, its current network or node, its load and the devices in range. It never
 * carries a password.
 */
public record WirelessView(String name, String owner, boolean canEdit, String current,
                           Optional<BlockPos> currentPos, int load, int max, List<Entry> entries) {

    public static final WirelessView EMPTY = new WirelessView("", "", false, "", Optional.empty(), 0, 0, List.of());

    /** A network or node in range, with its tier, load, capacity and distance in whole blocks. */
    public record Entry(BlockPos pos, String name, int tier, int load, int max, int distance) {
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Entry::pos,
                ByteBufCodecs.STRING_UTF8, Entry::name,
                ByteBufCodecs.VAR_INT, Entry::tier,
                ByteBufCodecs.VAR_INT, Entry::load,
                ByteBufCodecs.VAR_INT, Entry::max,
                ByteBufCodecs.VAR_INT, Entry::distance,
                Entry::new);
    }

    private static final StreamCodec<ByteBuf, List<Entry>> ENTRIES = Entry.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, Optional<BlockPos>> POS = ByteBufCodecs.optional(BlockPos.STREAM_CODEC);

    public static final StreamCodec<ByteBuf, WirelessView> STREAM_CODEC = StreamCodec.of((buf, view) -> {
        ByteBufCodecs.STRING_UTF8.encode(buf, view.name());
        ByteBufCodecs.STRING_UTF8.encode(buf, view.owner());
        ByteBufCodecs.BOOL.encode(buf, view.canEdit());
        ByteBufCodecs.STRING_UTF8.encode(buf, view.current());
        POS.encode(buf, view.currentPos());
        ByteBufCodecs.VAR_INT.encode(buf, view.load());
        ByteBufCodecs.VAR_INT.encode(buf, view.max());
        ENTRIES.encode(buf, view.entries());
    }, buf -> new WirelessView(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), POS.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ENTRIES.decode(buf)));
}
