// Stand-in for the host (Minecraft): binary form of NBT values.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in) throws IOException { return readPayload(in.readByte(), in); }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.getAsByte());
            case ShortTag t -> out.writeShort(t.getAsShort());
            case IntTag t -> out.writeInt(t.getAsInt());
            case LongTag t -> out.writeLong(t.getAsLong());
            case FloatTag t -> out.writeFloat(t.getAsFloat());
            case DoubleTag t -> out.writeDouble(t.getAsDouble());
            case StringTag t -> out.writeUTF(t.getAsString());
            case ByteArrayTag t -> { out.writeInt(t.size()); out.write(t.getAsArray()); }
            case IntArrayTag t -> { out.writeInt(t.size()); for (int v : t.getAsArray()) out.writeInt(v); }
            case LongArrayTag t -> { out.writeInt(t.size()); for (long v : t.getAsArray()) out.writeLong(v); }
            case ListTag t -> {
                out.writeByte(t.getElementType());
                out.writeInt(t.size());
                for (Tag e : t) writePayload(e, out);
            }
            case CompoundTag t -> {
                for (String k : t.getAllKeys()) {
                    out.writeByte(t.get(k).getId());
                    out.writeUTF(k);
                    writePayload(t.get(k), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> { }
        }
    }

    /**
     * Reads with no size or depth limit, unlike Minecraft, which charges each read against an
     * accounter and throws past its quota.
     */
    private static Tag readPayload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                // A list of type END with a nonzero count is read here as that many END tags;
                // Minecraft rejects it as a list missing its type.
                byte type = in.readByte();
                int n = in.readInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readPayload(type, in));
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String k = in.readUTF();
                    c.put(k, readPayload(t, in));
                }
                return c;
            }
            default: throw new IOException("Invalid tag id " + id);
        }
    }
}
