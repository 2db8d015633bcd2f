// Working replacement for Brigadier: one completion for a span of the command text.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }

    public String getText() { return text; }

    public int compareTo(Suggestion o) { return text.compareTo(o.text); }

    /**
     * Equality and hash code leave out the tooltip here; Brigadier compares it as well.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text); }

    @Override
    public int hashCode() { return range.hashCode() * 31 + text.hashCode(); }

    @Override
    public String toString() { return text; }
}
