// Working replacement for Brigadier: collects completions for the text after a start position.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() { return input.substring(Math.min(start, input.length())); }

    public Suggestions build() { return Suggestions.create(input, result); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }

    public SuggestionsBuilder suggest(String text) { return suggest(text, null); }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(StringRange.between(start, input.length()), text, tooltip));
        return this;
    }

    /**
     * Numbers become plain text here and sort as strings; Brigadier makes integer suggestions,
     * which sort by value.
     */
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    public SuggestionsBuilder suggest(int value, Message tooltip) { return suggest(Integer.toString(value), tooltip); }
}
