/*
 * These tests check that every listed material is registered, has a translation key in both
 * shipped language files, and that every listed block has a loot table. The ITEMS and BLOCKS lists
 * drive all three tests. Each test gathers every gap into a list before failing once, so a single
 * run reports all missing entries. The lang test reads the JSON files straight from the classpath
 * rather than through the game's language handling.
 */
package com.bribevan.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every resource material exists, has a translation key in both shipped languages, and every
 * block has a loot table.
 *
 * <p>Translation keys are checked by reading the lang files from the classpath.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class SurvivalMaterialsGameTests {

    /**
     * The template every test here loads; without the class prefix the bare name is used.
     */
    private static final String EMPTY = "empty";

    /**
     * Registry paths under the bribevan namespace; each must also have an
     * item.bribevan.<name> lang key.
     */
    private static final List<String> ITEMS = List.of(
            "constraint_ingot", "constraint_plate",
            "imag_silicon_ingot", "wafer", "imag_silicon_piece",
            "crystal_low", "crystal_normal", "crystal_pure",
            "reso_crystal", "reinforced_iron_plate",
            "data_chip", "calc_chip", "info_component", "brain_component",
            "resonance_component", "energy_convert_component",
            "windgen_fan",
            "energy_unit", "energy_unit_high", "energy_unit_mega");

    /**
     * Each name here is checked as a block, as a block item, for a block.bribevan.<name> lang
     * key and for a blocks/<name> loot table.
     */
    private static final List<String> BLOCKS = List.of(
            "constraint_metal", "crystal_ore", "imagsil_ore", "reso_ore", "machine_frame");

    /**
     * Every name in ITEMS and BLOCKS is resolved under the bribevan namespace, e.g. "wafer"
     * becomes bribevan:wafer.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", path);
    }

    /**
     * Parses a lang file from the classpath into a JSON object; a missing file throws
     * IllegalStateException, which escapes the test method, and the stream is closed either way.
     */
    private static JsonObject lang(String code) throws Exception {
        try (InputStream in = SurvivalMaterialsGameTests.class
                .getResourceAsStream("/assets/bribevan/lang/" + code + ".json")) {
            if (in == null) {
                throw new IllegalStateException("missing lang file " + code);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @GameTest(template = EMPTY)
    public static void itemsAndBlocksAreRegistered(GameTestHelper helper) {
        List<String> missing = new ArrayList<>();
        for (String name : ITEMS) {
            if (!BuiltInRegistries.ITEM.containsKey(id(name))) {
                missing.add("item " + name);
            }
        }
        for (String name : BLOCKS) {
            if (!BuiltInRegistries.BLOCK.containsKey(id(name))) {
                missing.add("block " + name);
            }
            // Blocks must also have an item under the same id, which is what players pick up when
            // mining them.
            if (!BuiltInRegistries.ITEM.containsKey(id(name))) {
                missing.add("block item " + name);
            }
        }
        if (!missing.isEmpty()) {
            helper.fail("not registered: " + missing);
            return;
        }
        // The comparison is by identity, so ModItems.MACHINE_FRAME must be the very item the block
        // returns from asItem.
        if (ModItems.MACHINE_FRAME.get()
                != ModBlocks.MACHINE_FRAME.get().asItem()) {
            helper.fail("machine_frame block item mismatch");
            return;
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void everyEntryHasLangKeyInBothLanguages(GameTestHelper helper) throws Exception {
        List<String> missing = new ArrayList<>();
        for (String code : List.of("en_us", "es_es")) {
            JsonObject json = lang(code);
            for (String name : ITEMS) {
                // For "wafer" this looks up item.bribevan.wafer; a gap is reported as "en_us:
                // item.wafer".
                if (!json.has("item.bribevan." + name)) {
                    missing.add(code + ": item." + name);
                }
            }
            for (String name : BLOCKS) {
                if (!json.has("block.bribevan." + name)) {
                    missing.add(code + ": block." + name);
                }
            }
        }
        if (!missing.isEmpty()) {
            helper.fail("missing lang keys: " + missing);
            return;
        }
        helper.succeed();
    }

    /** Each of these blocks needs a loot table, or mining it drops nothing. */
    @GameTest(template = EMPTY)
    public static void everyBlockHasLootTable(GameTestHelper helper) {
        List<String> missing = new ArrayList<>();
        for (String name : BLOCKS) {
            // For "crystal_ore" the key is bribevan:blocks/crystal_ore in the loot table registry.
            ResourceKey<LootTable> key = ResourceKey.create(
                    Registries.LOOT_TABLE, id("blocks/" + name));
            LootTable table = helper.getLevel().getServer()
                    .reloadableRegistries().getLootTable(key);
            // An unknown key comes back as the shared LootTable.EMPTY, so the identity comparison
            // flags blocks with no table file.
            if (table == LootTable.EMPTY) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            helper.fail("blocks without loot table: " + missing);
            return;
        }
        helper.succeed();
    }
}
