/*
 * Loads the mod's data through the shared host and checks each data-driven part: ore and lake
 * features, recipes and their outputs, global loot modifiers, wandering trader trades, the
 * creative tab, the JEI plugin, server config defaults, damage types, block loot tables and
 * translations. Every test first calls Host.get or Host.freshPlayer, then reads the level, server
 * or registries. Several tests pin exact counts (113 recipes, 22 damage keys), so adding data
 * files means updating those numbers. The helpers modItems and s supply the mod's items and
 * one-item stacks.
 */
package com.bribevan.wirelessdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.develop.CategoryLookup;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.compat.jei.ImagFusorCategory;
import com.bribevan.compat.jei.RailgunJeiPlugin;
import com.bribevan.config.RailgunConfig;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModCreativeTabs;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModRecipes;
import com.bribevan.wireless.WirelessRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.RecordingJei;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.ModDataLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

/** D1-D10: the mod's data as the host loads it, and the parts the host and JEI start from it. */
class DataJobsTest {

    /**
     * Collects every registered item whose id is in the bribevan namespace; d5 and d10 check each
     * one.
     */
    private static List<Item> modItems() {
        return BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("bribevan"))
                .map(BuiltInRegistries.ITEM::get).toList();
    }

    @Test
    void d1OreAndLakeGenerationDataNamesExistingFeatures() {
        // Called only for its effect, before the built-in registry is read.
        Host.get();
        var modifiers = RegistryAccess.BUILTIN.registryOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        Set<String> added = new java.util.TreeSet<>();
        for (ResourceLocation id : modifiers.keySet()) {
            // Every biome modifier is cast to the add-features kind; any other kind fails the test
            // with a ClassCastException.
            var m = (ModDataLoader.AddFeaturesBiomeModifier) modifiers.get(id);
            for (var placed : m.features()) {
                PlacedFeature feature = placed.value();
                // The placed feature's key path is recorded for the final check; orElseThrow fails
                // on a placed feature without a key.
                added.add(placed.unwrapKey().orElseThrow().location().getPath());
                Object config = feature.feature().value().config();
                if (config instanceof OreConfiguration ore) {
                    // Each ore target block must be a mod block, and the vein size must be
                    // positive.
                    ore.targetStates.forEach(t -> assertEquals("bribevan", BuiltInRegistries.BLOCK.getKey(t.state.getBlock()).getNamespace()));
                    assertTrue(ore.size > 0);
                } else {
                    // Any feature that is not an ore is taken to be a lake, whose fluid block must
                    // be phase_liquid; any other config type fails the cast.
                    var lake = (ModDataLoader.LakeConfiguration) config;
                    assertEquals(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("bribevan:phase_liquid")), lake.fluid().getBlock());
                }
            }
        }
        // A TreeSet keeps the failure message sorted; extra features are allowed, but these five
        // must be present.
        assertTrue(added.containsAll(Set.of("constraint_metal", "crystal_ore", "imagsil_ore", "phase_liquid_lake", "reso_ore")), added.toString());
    }

    @Test
    void d2RecipesLoadAndCraft() {
        ServerLevel level = Host.get().level;
        var recipes = Host.get().server.getRecipeManager();
        // Exact count of all loaded recipes across every type; adding or removing a recipe file
        // means changing this number.
        assertEquals(113, recipes.getRecipes().size());
        ItemStack e = ItemStack.EMPTY;
        // A 3x3 grid read row by row: calc chip in the top middle, ingot-frame-ingot across the
        // middle, crystal-reso crystal-crystal along the bottom. It must assemble into the basic
        // node item.
        CraftingInput grid = CraftingInput.of(3, 3, List.of(e, s(ModItems.CALC_CHIP.get()), e, s(ModItems.CONSTRAINT_INGOT.get()),
                s(ModItems.MACHINE_FRAME.get()), s(ModItems.CONSTRAINT_INGOT.get()), s(ModItems.CRYSTAL_LOW.get()),
                s(ModItems.RESO_CRYSTAL.get()), s(ModItems.CRYSTAL_LOW.get())));
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, grid, level).orElseThrow()
                .value().assemble(grid, level.registryAccess()).is(WirelessRegistry.NODE_BASIC_ITEM.get()));
        // One slot wrong: no recipe.
        CraftingInput wrong = CraftingInput.of(1, 3, List.of(s(Items.DIRT), s(ModItems.RESONANCE_COMPONENT.get()),
                s(WirelessRegistry.NODE_STANDARD_ITEM.get())));
        // A 1x3 column of dirt, resonance component and standard node must match no crafting
        // recipe.
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, wrong, level).isEmpty());
        // Raw constraint metal must smelt into a constraint ingot.
        SingleRecipeInput ore = new SingleRecipeInput(s(ModItems.RAW_CONSTRAINT_METAL.get()));
        assertTrue(recipes.getRecipeFor(RecipeType.SMELTING, ore, level).orElseThrow()
                .value().assemble(ore, level.registryAccess()).is(ModItems.CONSTRAINT_INGOT.get()));
        // Per-type counts for the mod's own recipe types; they too must follow the data files.
        assertEquals(2, recipes.getAllRecipesFor(ModRecipes.IMAG_FUSOR.get()).size());
        assertEquals(22, recipes.getAllRecipesFor(MetalFormerRegistry.RECIPE_TYPE.get()).size());
        assertEquals(8, recipes.getAllRecipesFor(PrecisionAssemblerRegistry.RECIPE_TYPE.get()).size());
        assertEquals(11, recipes.getAllRecipesFor(ImagTubeRegistry.RECIPE_TYPE.get()).size());
    }

    /**
     * Reads a classpath resource as UTF-8 JSON; a path not on the classpath makes the read throw
     * and the test fail.
     */
    private static JsonObject json(String path) throws Exception {
        try (var in = DataJobsTest.class.getResourceAsStream(path)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The stand-in carries no vanilla chest tables (they come with world generation), so the
     * modifiers NeoForge lists are decoded by their registered serializers and run on chest rolls.
     */
    @Test
    void d3LootModifiersAddTheirItemsToChestLootOnly() throws Exception {
        ServerLevel level = Host.get().level;
        // A dispatch codec reads each modifier's "type" field to pick its registered serializer,
        // then decodes the rest of the object with it.
        Codec<IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
                .dispatch(IGlobalLootModifier::codec, c -> c);
        List<IGlobalLootModifier> modifiers = new ArrayList<>();
        // The global list names each modifier by id, and each id maps to
        // data/<namespace>/loot_modifiers/<path>.json.
        for (var entry : json("/data/neoforge/loot_modifiers/global_loot_modifiers.json").getAsJsonArray("entries")) {
            ResourceLocation id = ResourceLocation.parse(entry.getAsString());
            modifiers.add(codec.parse(JsonOps.INSTANCE, json("/data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json")).getOrThrow());
        }
        int factors = 0, seeds = 0, elsewhere = 0;
        // A chest table and a block table are each rolled 3000 times; any stack produced under the
        // stone table counts as elsewhere.
        for (String table : List.of("minecraft:chests/simple_dungeon", "minecraft:blocks/stone")) {
            // 3000 rolls at 1 % give about 30 expected seeds, so the bounds of 5 to 80 leave wide
            // room for chance.
            for (int i = 0; i < 3000; i++) {
                // Each roll builds a fresh chest context at the origin and sets the queried table
                // id; that id is the only thing that differs between the two tables.
                LootContext context = new LootContext.Builder(new LootParams.Builder(level)
                        .withParameter(LootContextParams.ORIGIN, Vec3.ZERO).create(LootContextParamSets.CHEST)).create(Optional.empty());
                context.setQueriedLootTableId(ResourceLocation.parse(table));
                // Loot starts empty, so every counted stack came from a modifier; modifiers run in
                // list order, each getting the list the previous one returned.
                ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
                for (IGlobalLootModifier modifier : modifiers) loot = modifier.apply(loot, context);
                for (ItemStack stack : loot) {
                    if (table.contains("blocks")) elsewhere++;
                    else if (stack.is(ModItems.INDUCTION_FACTOR.get())) factors++;
                    else if (stack.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse("bribevan:imag_seed")))) seeds++;
                }
            }
        }
        // The seed comes with a 1 % chance.
        assertTrue(factors > 0 && seeds > 5 && seeds < 80 && seeds < factors, factors + " / " + seeds);
        // No modifier may add anything when the queried table is a block table.
        assertEquals(0, elsewhere);
    }

    @Test
    void d4WanderingTraderOffersTheSeed() {
        ServerPlayer player = Host.freshPlayer();
        // Posting the event lets each registered listener add its trades; the rare list is then
        // read from the same event object.
        WandererTradesEvent event = NeoForge.EVENT_BUS.post(new WandererTradesEvent());
        List<MerchantOffer> offers = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // 200 rounds over every rare listing; a listing may return null, which counts as no
            // offer.
            for (VillagerTrades.ItemListing listing : event.getRareTrades()) {
                MerchantOffer offer = listing.getOffer(player, player.getRandom());
                if (offer != null) offers.add(offer);
            }
        }
        // Offers are random, so only bounds on their count are checked.
        assertTrue(offers.size() > 20 && offers.size() < 180, "offers: " + offers.size());
        for (MerchantOffer offer : offers) {
            // Each offer, from whichever rare listing, must sell the seed for 32 to 64 emeralds.
            assertTrue(offer.getResult().is(BuiltInRegistries.ITEM.get(ResourceLocation.parse("bribevan:imag_seed"))));
            assertTrue(offer.getBaseCostA().is(Items.EMERALD));
            assertTrue(offer.getBaseCostA().getCount() >= 32 && offer.getBaseCostA().getCount() <= 64);
        }
    }

    @Test
    void d5CreativeTabListsEveryItem() {
        ServerLevel level = Host.get().level;
        CreativeModeTab tab = ModCreativeTabs.MAIN.get();
        // Contents must be built before they are read; true here lets operator-only items be
        // listed too.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null, true, level.registryAccess()));
        Set<Item> shown = tab.getDisplayItems().stream().map(ItemStack::getItem).collect(Collectors.toSet());
        // Collects the path of each mod item missing from the tab, so a failure names them.
        List<String> missing = modItems().stream().filter(i -> !shown.contains(i))
                .map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
        assertEquals(List.of(), missing);
        // The tab title must be the translated name, not a raw key.
        assertEquals("BribeVan", tab.getDisplayName().getString());
    }

    @Test
    void d6JeiPluginRegistersCategoriesRecipesCatalystsAndNotes() {
        Host.get();
        // Loads the plugin into a recorder that keeps the categories, recipes, catalysts, info
        // pages and click areas it registers.
        RecordingJei jei = new RecordingJei().load(new RailgunJeiPlugin());
        assertEquals(4, jei.categories.size());
        // For each of the four categories there must be at least one recipe, at least one
        // catalyst, and a title that is not a raw jei. key.
        for (var type : jei.categories.keySet()) {
            assertFalse(jei.getRecipes(type).isEmpty(), type.toString());
            assertFalse(jei.catalysts.getOrDefault(type, List.of()).isEmpty(), type.toString());
            assertFalse(jei.categories.get(type).getTitle().getString().startsWith("jei."), type.toString());
        }
        // Metal former: its own 22 recipes plus ones derived from smelting.
        assertTrue(jei.getRecipes(com.bribevan.compat.jei.MetalFormerCategory.TYPE).size() >= 22);
        // Lays out the first fusor recipe; at least one input slot and one output slot must hold
        // ingredients.
        var fusor = jei.getRecipes(ImagFusorCategory.TYPE).get(0);
        var layout = jei.layout(ImagFusorCategory.TYPE, fusor);
        assertTrue(layout.slots().stream().anyMatch(slot -> slot.role() == RecipeIngredientRole.INPUT && !slot.ingredients().isEmpty()));
        assertTrue(layout.slots().stream().anyMatch(slot -> slot.role() == RecipeIngredientRole.OUTPUT && !slot.ingredients().isEmpty()));
        // At least nine info pages, with no line left as a raw jei.bribevan. key.
        assertTrue(jei.infos.size() >= 9);
        for (var info : jei.infos) {
            for (Component line : info.lines()) assertFalse(line.getString().startsWith("jei.bribevan."), line.getString());
        }
        assertEquals(4, jei.clickAreas.size());
    }

    @Test
    void d7ServerConfigLoadsWithItsDefaults() {
        Host.get();
        // The spec must be loaded before the getters are read; the values checked are the
        // defaults, since nothing here changes them.
        assertTrue(RailgunConfig.SPEC.isLoaded());
        assertTrue(RailgunConfig.energyRequired());
        assertEquals(RailgunConfig.DEFAULT_REACTOR_CHARGE_RATE, RailgunConfig.reactorChargeRate());
        assertEquals(1.0, RailgunConfig.generatorMultiplier());
    }

    @Test
    void d8DamageTypesAndDeathMessages() throws IllegalAccessException {
        ServerPlayer player = Host.freshPlayer();
        var registry = Host.get().level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        int n = 0;
        // Walks ModDamageTypes by reflection, keeping only static fields typed ResourceKey;
        // getFields returns public fields only.
        for (Field f : ModDamageTypes.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != ResourceKey.class) continue;
            @SuppressWarnings("unchecked")
            ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
            // Each key must resolve in the level's damage type registry, and its death message key
            // must translate to text other than the key itself.
            DamageType type = registry.get(key.location());
            String death = "death.attack." + type.msgId();
            assertNotEquals(death, Component.translatable(death).getString(), key.toString());
            n++;
        }
        // Exactly 22 keys; a new damage type field needs this count raised and a death message
        // translation.
        assertEquals(22, n);
        float before = player.getHealth();
        // Railgun damage of 4 must lower a fresh player's health by exactly 4.
        player.hurt(player.damageSources().source(ModDamageTypes.RAILGUN), 4f);
        assertEquals(before - 4f, player.getHealth());
    }

    @Test
    void d9BlockLootTables() {
        ServerLevel level = Host.get().level;
        ServerPlayer player = Host.freshPlayer();
        // This position lies far from the wireless tests' areas, so their blocks and drops do not
        // interfere.
        BlockPos pos = new BlockPos(7000, 64, 7000);
        // Mined with a pickaxe, the node drops itself.
        level.setBlock(pos, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, s(Items.IRON_PICKAXE));
        // destroyBlock runs the player's break path, so the block's loot table decides the drops.
        assertTrue(player.gameMode.destroyBlock(pos));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Exactly one node item must be among the item entities within a block of the position.
        assertEquals(1, drops.stream().filter(d -> d.getItem().is(WirelessRegistry.NODE_BASIC_ITEM.get())).count());
        // Drops are removed so they do not stay in the shared level.
        drops.forEach(ItemEntity::discard);
        // Every mod block with a loot table drops something, in some state, when mined with a pickaxe.
        List<String> empty = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            // Builds the blocks/<path> loot table id for every registered block.
            var key = ResourceKey.create(Registries.LOOT_TABLE, id.withPath("blocks/" + id.getPath()));
            LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
            // Non-mod blocks and blocks whose table is EMPTY are skipped. A block counts as empty
            // only if no state drops anything with an iron pickaxe; one state with drops is
            // enough.
            if (!id.getNamespace().equals("bribevan") || table == LootTable.EMPTY) continue;
            // Some tables drop only from one state (the lower half of a ripe plant, the head of a pod).
            if (block.getStateDefinition().getPossibleStates().stream().allMatch(state ->
                    Block.getDrops(state, level, pos, null, player, s(Items.IRON_PICKAXE)).isEmpty())) empty.add(id.getPath());
        }
        assertEquals(List.of(), empty);
    }

    @Test
    void d10TranslationsEnglishAndSpanish() {
        Host.freshPlayer();
        // Any item whose name still begins with its raw item. or block. key has no English text.
        List<String> untranslated = modItems().stream().map(i -> new ItemStack(i).getHoverName().getString())
                .filter(name -> name.startsWith("item.bribevan.") || name.startsWith("block.bribevan.")).toList();
        assertEquals(List.of(), untranslated);
        // One exact English name as a spot check.
        assertEquals("Basic Wireless Node", s(WirelessRegistry.NODE_BASIC_ITEM.get()).getHoverName().getString());
        // Category names typed in Spanish resolve through es_es.json; an unknown name does not.
        assertEquals("bribevan:electromaster", CategoryLookup.byName("Electromaestro").orElseThrow().toString());
        assertEquals("bribevan:vecmanip", CategoryLookup.byName("manipulación vectorial").orElseThrow().toString());
        assertTrue(CategoryLookup.byName("nadie").isEmpty());
    }

    /**
     * Shorthand for a stack of one item.
     */
    private static ItemStack s(Item item) {
        return new ItemStack(item);
    }
}
