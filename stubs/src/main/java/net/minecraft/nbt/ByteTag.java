// Stand-in for the host (Minecraft): a byte NBT value.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static final ByteTag ZERO = valueOf((byte) 0);
    public static final ByteTag ONE = valueOf((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    /**
     * New tag each call; Minecraft caches one per byte.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public byte getId() { return TAG_BYTE; }

    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "b"; }
}
