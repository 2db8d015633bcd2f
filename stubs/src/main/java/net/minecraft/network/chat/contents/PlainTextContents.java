// Stand-in for the host (Minecraft): literal text content.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override public void appendText(StringBuilder out) { out.append(text); }
}
