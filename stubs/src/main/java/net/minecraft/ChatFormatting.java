// Stand-in for the host (Minecraft): legacy chat colours and formats.
package net.minecraft;

import net.minecraft.util.StringRepresentable;

public enum ChatFormatting implements StringRepresentable {
    BLACK("BLACK", '0', 0x000000), DARK_BLUE("DARK_BLUE", '1', 0x0000AA), DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA), DARK_RED("DARK_RED", '4', 0xAA0000), DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00), GRAY("GRAY", '7', 0xAAAAAA), DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF), GREEN("GREEN", 'a', 0x55FF55), AQUA("AQUA", 'b', 0x55FFFF), RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF), YELLOW("YELLOW", 'e', 0xFFFF55), WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', null), BOLD("BOLD", 'l', null), STRIKETHROUGH("STRIKETHROUGH", 'm', null),
    UNDERLINE("UNDERLINE", 'n', null), ITALIC("ITALIC", 'o', null), RESET("RESET", 'r', -1);

    public static final char PREFIX_CODE = '\u00a7';

    private final String name;
    private final char code;
    private final Integer color;

    ChatFormatting(String name, char code, Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public String getName() { return name.toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public Integer getColor() { return color == null || color < 0 ? null : color; }
    public boolean isColor() { return color != null && color >= 0; }
    @Override public String toString() { return "" + PREFIX_CODE + code; }
}
