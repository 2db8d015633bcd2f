// Stand-in for the host (Minecraft): splits text into lines that fit a width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) { this.charWidth = charWidth; }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }

    // Breaks at newlines, then at the last space that fits (or mid-word when none does).
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / charWidth);
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                out.add(FormattedText.of(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            out.add(FormattedText.of(rest));
        }
        return out;
    }
}
