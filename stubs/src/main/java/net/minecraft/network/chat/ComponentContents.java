// Stand-in for the host (Minecraft): the own content of a text component.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = out -> {};

    void appendText(StringBuilder out);
}
