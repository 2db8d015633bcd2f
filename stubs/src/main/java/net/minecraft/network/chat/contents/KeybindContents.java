// Stand-in for the host (Minecraft): key binding name content (shown as its name; no key map here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public void appendText(StringBuilder out) { out.append(name); }
}
