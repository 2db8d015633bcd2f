// Stand-in for the host (Minecraft): a command source that can offer completions, and the completion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    boolean hasPermission(int level);

    // True when the candidate starts with the input, or a part of it after '_', '.', '/' or ':' does.
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; ; ) {
            if (candidate.startsWith(input, i)) return true;
            int next = -1;
            for (char c : new char[]{'_', '.', '/', ':'}) {
                int j = candidate.indexOf(c, i);
                if (j >= 0 && (next < 0 || j < next)) next = j;
            }
            if (next < 0) return false;
            i = next + 1;
        }
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        return suggest(StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(c -> matchesSubStr(remaining, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) { return suggest(Arrays.stream(candidates), builder); }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        return suggestResource(StreamSupport.stream(ids.spliterator(), false), builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        ids.forEach(id -> {
            // Minecraft checks only the namespace or a minecraft path when the input has no colon,
            // so "rail" would not match "mod:railgun", but here the ':' split lets it.
            if (matchesSubStr(remaining, id.toString()) || id.getNamespace().equals("minecraft") && matchesSubStr(remaining, id.getPath())) builder.suggest(id.toString());
        });
        return builder.buildFuture();
    }
}
