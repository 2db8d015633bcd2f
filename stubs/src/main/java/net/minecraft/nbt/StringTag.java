// Stand-in for the host (Minecraft): a string NBT value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    /**
     * Always double-quotes; Minecraft single-quotes text whose first quote character is double.
     */
    public static String quoteAndEscape(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    public byte getId() { return TAG_STRING; }

    public StringTag copy() { return this; }

    public String getAsString() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return quoteAndEscape(value); }
}
