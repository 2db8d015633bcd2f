package com.bribevan.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parser for the {@code tutorial/index.json} manifest: the page order and each page's icon. Page
 * order is the manifest order.
 *
 * Pages live as Markdown under {@code tutorial/<lang>/<id>.md}.
 */
public final class TutorialIndex {

    /** Folder holding the manifest and the per-language pages. */
    public static final String FOLDER = "tutorial";

    /** The manifest: {@code {"pages": [{"id": ..., "icon": ...}, ...]}}. */
    public static final String INDEX = FOLDER + "/" + "index.json";

    /** Last-resort language folder. */
    public static final String FALLBACK_LANGUAGE = "en_us";

    /** Languages that have page folders. */
    public static final Set<String> LANGUAGES = Set.of("en_us", "es_es");

    /** One manifest row: the page id (= file name) and its icon. */
    public record Entry(String id, String icon) {}

    private TutorialIndex() {}

    /** Parses the manifest. Throws on malformed JSON or missing keys. */
    public static List<Entry> parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // A missing "pages" key or a non-object row throws rather than yielding an empty list.
        JsonArray pages = root.getAsJsonArray("pages");
        List<Entry> out = new ArrayList<>();
        for (JsonElement el : pages) {
            JsonObject page = el.getAsJsonObject();
            out.add(new Entry(
                    page.get("id").getAsString(),
                    page.get("icon").getAsString()));
        }
        // The result is immutable. Order is the manifest order.
        return List.copyOf(out);
    }

    /** Path of a page file. */
    public static String pagePath(String language, String id) {
        return FOLDER + "/" + language + "/" + id + ".md";
    }

    /** Folder language for a client language code: the language itself when shipped, else another
     *  shipped variant of the same language family, else the fallback. */
    public static String languageFor(String clientLanguage) {
        // A null client code becomes "", which falls through to the fallback.
        String code = clientLanguage == null ? "" : clientLanguage.toLowerCase(Locale.ROOT);
        if (LANGUAGES.contains(code)) {
            return code;
        }
        int sep = code.indexOf('_');
        // "es_mx" → base "es_" → es_es. A code without '_', like "en", → "en_" → en_us. "" → "_"
        // matches nothing → en_us.
        String base = sep > 0 ? code.substring(0, sep + 1) : code + "_";
        // Sorted because Set.of iteration order is unspecified. Without it, a family with several
        // folders could pick a different one per run.
        return LANGUAGES.stream().filter(l -> l.startsWith(base)).sorted().findFirst().orElse(FALLBACK_LANGUAGE);
    }
}
