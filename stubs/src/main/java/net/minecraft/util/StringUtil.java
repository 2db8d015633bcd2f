// Stand-in for the host (Minecraft): string helpers.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    public static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
