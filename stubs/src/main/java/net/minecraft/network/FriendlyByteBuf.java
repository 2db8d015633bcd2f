// Stand-in for the host (Minecraft): a network buffer with readers and writers for game values.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public static int readVarInt(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte((int) value);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int len = readVarInt(buf);
        if (len > maxLength * 3 || len < 0) throw new IllegalStateException("The received encoded string buffer length is invalid: " + len);
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, CharSequence value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * No size quota limits the read here; Minecraft reads network NBT under an accounter capped at
     * 2 MiB, and gives null for an end tag.
     */
    public static Tag readNbt(ByteBuf buf) {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int readVarInt() { return readVarInt(this); }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt((ByteBuf) this, value);
        return this;
    }

    public long readVarLong() { return readVarLong(this); }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong((ByteBuf) this, value);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) { return readUtf(this, maxLength); }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        writeUtf(this, value, maxLength);
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /**
     * Any non-compound tag gives null here; Minecraft throws for non-compound tags other than the
     * end tag.
     */
    public CompoundTag readNbt() { return readNbt((ByteBuf) this) instanceof CompoundTag c ? c : null; }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt((ByteBuf) this, tag);
        return this;
    }

    /**
     * The length prefix goes unchecked here; Minecraft rejects a length above the readable bytes
     * before allocating.
     */
    public byte[] readByteArray() {
        byte[] a = new byte[readVarInt()];
        readBytes(a);
        return a;
    }

    public FriendlyByteBuf writeByteArray(byte[] value) {
        writeVarInt(value.length);
        writeBytes(value);
        return this;
    }
}
