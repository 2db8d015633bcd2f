// Stand-in for the host (Minecraft): a long NBT value.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    public byte getId() { return TAG_LONG; }

    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "L"; }
}
