// Stand-in for the host (Minecraft): immutable text style (colour and formats).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    /**
     * A RESET clears earlier formats and later ones still apply, so (RESET, RED) gives red;
     * Minecraft returns the empty style at the first RESET.
     */
    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    // Fields set here win; unset ones come from the other style.
    public Style applyTo(Style o) {
        return new Style(color != null ? color : o.color, bold != null ? bold : o.bold, italic != null ? italic : o.italic,
                underlined != null ? underlined : o.underlined, strikethrough != null ? strikethrough : o.strikethrough,
                obfuscated != null ? obfuscated : o.obfuscated);
    }
}
