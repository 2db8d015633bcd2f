// Working replacement for Brigadier: the completions offered for a command text.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        // Suggestions keep their own ranges here; Brigadier first expands each to the shared
        // start-to-end range, then drops duplicates.
        List<Suggestion> sorted = new ArrayList<>(new LinkedHashSet<>(suggestions));
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(new StringRange(start, end), sorted);
    }

    @Override
    public String toString() { return "Suggestions" + suggestions; }
}
