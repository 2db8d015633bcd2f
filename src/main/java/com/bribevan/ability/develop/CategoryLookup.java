package com.bribevan.ability.develop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Looks a {@link Category} up by a name shown to the player, not just its id.
 * The resolution order is: internal path -> full id -> name translated in any
 * of the listed languages. The translated names are read once from the lang
 * files bundled as class-path resources, so this also works on a dedicated
 * server.
 */
public final class CategoryLookup {

    /** The languages checked, in order (the first that matches wins). */
    private static final List<String> LANGS = List.of("en_us", "es_es");

    /**
     * Filled lazily on first use. Two threads may both load, but each reads the same resources, so
     * either list serves and the last write stays.
     */
    private static volatile List<JsonObject> langFiles;

    private CategoryLookup() {
    }

    /**
     * Lowercases, strips the accents (decomposition + removal of the combining
     * marks, so that "ó" == "o") and collapses whitespace, so that the match
     * tolerates capitalization, extra spaces and composed/decomposed accents.
     */
    public static String normalize(String s) {
        // For example, "  Álgebra   X " becomes "algebra x". NFD splits "Á" into "A" plus a
        // combining mark, and \p{M} removes the mark.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** Finds the category whose id, path or translated name matches {@code input} (case and accent insensitive). */
    public static Optional<ResourceLocation> byName(String input) {
        String wanted = normalize(input);
        // Blank input never matches, so an empty translated name cannot select a category.
        if (wanted.isEmpty()) {
            return Optional.empty();
        }
        // Categories are tried in registry order, each by path, then full id, then names. An
        // earlier category wins even over a name match in an earlier language.
        for (var category : AbilityRegistries.CATEGORY_REGISTRY) {
            var id = category.getId();
            if (wanted.equals(normalize(id.getPath())) || wanted.equals(normalize(id.toString()))) {
                return Optional.of(id);
            }
            for (var lang : langFiles()) {
                // A language file without this key is skipped.
                if (lang.has(category.getNameKey())
                        && wanted.equals(normalize(lang.get(category.getNameKey()).getAsString()))) {
                    return Optional.of(id);
                }
            }
        }
        return Optional.empty();
    }

    private static List<JsonObject> langFiles() {
        var cache = langFiles;
        if (cache == null) {
            cache = LANGS.stream().map(CategoryLookup::load).toList();
            langFiles = cache;
        }
        return cache;
    }

    private static JsonObject load(String lang) {
        String path = "/assets/bribevan/lang/" + lang + ".json";
        try (var in = CategoryLookup.class.getResourceAsStream(path)) {
            // A missing file, bad JSON, or a non-object root gives an empty object, so that
            // language simply matches nothing and the lookup does not fail.
            if (in == null) {
                return new JsonObject();
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
            return new JsonObject();
        }
    }
}
