// Stand-in for the host (Minecraft): a int NBT value.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    public byte getId() { return TAG_INT; }

    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + ""; }
}
