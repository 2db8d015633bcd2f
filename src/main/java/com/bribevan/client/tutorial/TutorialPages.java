package com.bribevan.client.tutorial;

import com.mojang.logging.LogUtils;
import com.bribevan.tutorial.TutorialIndex;
import com.bribevan.tutorial.TutorialMarkup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Loads every tutorial page from the resource pack. A page missing in the client's language falls back
 * to English.
 */
public final class TutorialPages {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TutorialPages() {
    }

    /** A page with its icon resolved and its body parsed, ready for the reader. */
    public record Loaded(String id, ItemStack icon, Optional<TutorialMarkup.Page> page) {
        /** The page title to show — the page's own title, or the id when it has none. */
        public String title() {
            // A blank title counts as missing, as does a page that could not be loaded, so the id
            // is shown instead.
            return page.map(TutorialMarkup.Page::title).filter(t -> !t.isEmpty()).orElse(id);
        }
    }

    /**
     * Returns entries in index order. An unreadable index yields an empty list rather than failing
     * the reload.
     */
    public static List<Loaded> load(ResourceManager resources, String clientLanguage) {
        String language = TutorialIndex.languageFor(clientLanguage);
        List<TutorialIndex.Entry> entries;
        try {
            entries = readIndex(resources);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read the tutorial index", e);
            return List.of();
        }

        List<Loaded> out = new ArrayList<>();
        for (TutorialIndex.Entry entry : entries) {
            ItemStack icon = itemStack(entry.icon());
            // The page's own language first, then English, so an untranslated pack still reads.
            Optional<TutorialMarkup.Page> page = readPage(resources, language, entry.id())
                    .or(() -> readPage(resources, "en_us", entry.id()));
            // An entry stays listed even when neither language has its page; the reader then shows
            // only the id.
            out.add(new Loaded(entry.id(), icon, page));
        }
        return out;
    }

    /** Resolves an item id to a stack. An unparsable or unknown id falls back to a book. */
    public static ItemStack itemStack(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) {
            return new ItemStack(Items.BOOK);
        }
        return BuiltInRegistries.ITEM.getOptional(key)
                .map(ItemStack::new)
                .orElseGet(() -> new ItemStack(Items.BOOK));
    }

    private static List<TutorialIndex.Entry> readIndex(ResourceManager resources) throws IOException {
        // A missing index throws FileNotFoundException, an IOException, which load catches.
        Resource resource = resources.getResourceOrThrow(rl("tutorial/index.json"));
        try (Reader reader = resource.openAsReader()) {
            return TutorialIndex.parse(reader);
        }
    }

    private static Optional<TutorialMarkup.Page> readPage(ResourceManager resources, String language, String id) {
        // A missing page is not logged here, since load quietly falls back to English.
        Optional<Resource> resource = resources.getResource(rl(TutorialIndex.pagePath(language, id)));
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (BufferedReader reader = resource.get().openAsReader()) {
            // BufferedReader.lines strips CR and LF, so CRLF files parse the same and the text has
            // no trailing newline.
            TutorialMarkup.Page page = TutorialMarkup.parse(reader.lines().collect(Collectors.joining("\n")));
            if (!page.errors().isEmpty()) {
                // Markup problems are only logged; the page is still used.
                LOGGER.warn("Tutorial page {}/{} has markup problems: {}", language, id, page.errors());
            }
            return Optional.of(page);
        } catch (IOException | RuntimeException e) {
            // Read failures also return empty, so load still tries the English page.
            LOGGER.error("Could not read tutorial page {}/{}", language, id, e);
            return Optional.empty();
        }
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", path);
    }
}
