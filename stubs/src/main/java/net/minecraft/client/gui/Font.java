// Stand-in for the host (Minecraft): a font in which every character is 6 pixels wide and lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public StringSplitter getSplitter() { return splitter; }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every output line gets only the root component's style; vanilla's split keeps the style
        // of each styled part.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, style)) out.add(FormattedCharSequence.forward(line.getString(), style));
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / CHAR_WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // Draws nothing and ignores colour, shadow, pose, buffers and light; only the end x from
        // the fixed-width measure is returned.
        return (int) x + width(text);
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public enum DisplayMode { SEE_THROUGH }
}
