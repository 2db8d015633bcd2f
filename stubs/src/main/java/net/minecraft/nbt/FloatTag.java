// Stand-in for the host (Minecraft): a float NBT value.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    public byte getId() { return TAG_FLOAT; }

    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "f"; }
}
