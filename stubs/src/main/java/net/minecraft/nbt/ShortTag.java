// Stand-in for the host (Minecraft): a short NBT value.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    public byte getId() { return TAG_SHORT; }

    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "s"; }
}
