// Stand-in for the host (resource and data pack loading): reads the mod's lang, tags, recipes, damage types, loot tables, loot modifiers, world-gen data and data maps.
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Reads the mod's resources off the class path and fills the built-in registries and the server
 * with them. loadAssets collects the en_us translations. loadData runs once the server exists and,
 * in order, registers damage types, binds tags, decodes world-gen entries, builds loot tables that
 * carry the global loot modifiers, parses recipes and binds data maps. Loot tables are decoded up
 * front into pools, entries, conditions and functions and are then rolled by a closure. An unknown
 * type in loot, recipe or world-gen data throws an IllegalStateException that names the entry.
 */
public final class ModDataLoader {
    private ModDataLoader() {
    }

    /** Client resources: the English text that translatable components resolve through. */
    public static void loadAssets() {
        Map<String, String> language = new HashMap<>();
        list("assets").forEach((path, url) -> {
            // Only en_us.json is read, unlike the game, which loads the selected language over an
            // English fallback.
            if (path.endsWith("/lang/en_us.json")) {
                read(url).getAsJsonObject().entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            }
        });
        TranslatableContents.setLanguage(language);
    }

    /** Server data, in the order the host reloads it. */
    public static void loadData(MinecraftServer server, List<DataMapType<?, ?>> dataMapTypes) {
        // The vanilla serializers and enchantments the data names come into being with their holder classes.
        Objects.requireNonNull(RecipeSerializer.SHAPED_RECIPE);
        Objects.requireNonNull(Enchantments.FORTUNE);
        Map<String, URL> data = list("data");
        Registry<DamageType> damageTypes = RegistryAccess.BUILTIN.registryOrThrow(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        files(data, "damage_type/").forEach((id, url) -> {
            JsonObject json = read(url).getAsJsonObject();
            if (!damageTypes.containsKey(id)) {
                // Only message_id and exhaustion are read, and a missing exhaustion becomes 0,
                // unlike the game's damage type codec, which requires exhaustion and scaling and
                // also reads effects and the death message type.
                Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(),
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0f));
            }
        });
        Map<String, Map<ResourceLocation, JsonObject>> tags = new LinkedHashMap<>();
        files(data, "tags/").forEach((id, url) -> {
            int slash = id.getPath().indexOf('/');
            tags.computeIfAbsent(id.getPath().substring(0, slash), k -> new LinkedHashMap<>())
                    .put(id.withPath(id.getPath().substring(slash + 1)), read(url).getAsJsonObject());
        });
        // The game's own fluid tags (not shipped by the mod): water and lava each hold their fluid.
        for (String fluid : List.of("water", "lava")) tags.computeIfAbsent("fluid", k -> new LinkedHashMap<>()).putIfAbsent(
                ResourceLocation.withDefaultNamespace(fluid), JsonParser.parseString("{\"values\":[\"minecraft:" + fluid + "\"]}").getAsJsonObject());
        tags.forEach((dir, byId) -> bindTags(tagRegistry(dir), byId));
        register(data, Registries.CONFIGURED_FEATURE, CONFIGURED_FEATURE);
        register(data, Registries.PLACED_FEATURE, PLACED_FEATURE);
        register(data, NeoForgeRegistries.Keys.BIOME_MODIFIERS, BIOME_MODIFIER);
        List<IGlobalLootModifier> modifiers = lootModifiers(data);
        files(data, "loot_table/").forEach((id, url) -> server.reloadableRegistries().putLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, id), lootTable(id, read(url).getAsJsonObject(), modifiers)));
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        files(data, "recipe/").forEach((id, url) -> recipes.add(recipe(id, read(url).getAsJsonObject())));
        for (DataMapType<?, ?> type : dataMapTypes) {
            URL url = data.get("data/" + type.id().getNamespace() + "/data_maps/"
                    + type.registryKey().location().getPath() + "/" + type.id().getPath() + ".json");
            if (url != null) bindDataMap(type, read(url).getAsJsonObject());
        }
        server.getRecipeManager().replaceRecipes(recipes);
    }

    /** The json files under data/<namespace>/<dir>, by id (namespace and the path below dir). */
    private static Map<ResourceLocation, URL> files(Map<String, URL> data, String dir) {
        Map<ResourceLocation, URL> out = new LinkedHashMap<>();
        data.forEach((path, url) -> {
            String[] parts = path.split("/", 3);
            if (parts.length == 3 && parts[2].startsWith(dir) && path.endsWith(".json")) {
                out.put(ResourceLocation.fromNamespaceAndPath(parts[1], parts[2].substring(dir.length(), parts[2].length() - 5)), url);
            }
        });
        return out;
    }

    private static <T> T parse(Codec<T> codec, JsonElement json, Object what) {
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(message -> new IllegalStateException(what + ": " + message));
    }

    /** A data-driven registry's entries, decoded by its codec (kept if already there). */
    private static <T> void register(Map<String, URL> data, ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        Registry<T> registry = RegistryAccess.BUILTIN.registryOrThrow(key);
        ResourceLocation name = key.location();
        String dir = (name.getNamespace().equals("minecraft") ? "" : name.getNamespace() + "/") + name.getPath() + "/";
        files(data, dir).forEach((id, url) -> {
            if (!registry.containsKey(id)) Registry.register(registry, id, parse(codec, read(url), name + " " + id));
        });
    }

    /** NeoForge's list of global loot modifiers, each decoded by the serializer its "type" names. */
    private static List<IGlobalLootModifier> lootModifiers(Map<String, URL> data) {
        URL list = data.get("data/neoforge/loot_modifiers/global_loot_modifiers.json");
        if (list == null) return List.of();
        Codec<IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
                .dispatch(IGlobalLootModifier::codec, c -> c);
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (JsonElement entry : read(list).getAsJsonObject().getAsJsonArray("entries")) {
            ResourceLocation id = ResourceLocation.parse(entry.getAsString());
            URL url = data.get("data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
            if (url == null) throw new IllegalStateException("loot modifier " + id + ": no file");
            out.add(parse(codec, read(url), "loot modifier " + id));
        }
        return out;
    }

    private static Registry<?> tagRegistry(String dir) {
        return switch (dir) {
            case "block" -> BuiltInRegistries.BLOCK;
            case "item" -> BuiltInRegistries.ITEM;
            case "fluid" -> BuiltInRegistries.FLUID;
            case "entity_type" -> BuiltInRegistries.ENTITY_TYPE;
            default -> RegistryAccess.BUILTIN.registryOrThrow(ResourceKey.createRegistryKey(ResourceLocation.parse(dir)));
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, JsonObject> byId) {
        Map<TagKey<T>, List<Holder<T>>> bound = new HashMap<>();
        for (ResourceLocation id : byId.keySet()) {
            Set<Holder<T>> members = new LinkedHashSet<>();
            collect(registry, byId, id, members, new LinkedHashSet<>());
            bound.put(TagKey.create((ResourceKey) registry.key(), id), new ArrayList<>(members));
        }
        registry.bindTags(bound);
    }

    private static <T> void collect(Registry<T> registry, Map<ResourceLocation, JsonObject> byId, ResourceLocation id,
                                    Set<Holder<T>> out, Set<ResourceLocation> seen) {
        JsonObject json = byId.get(id);
        if (json == null || !seen.add(id)) return;
        for (JsonElement value : json.getAsJsonArray("values")) {
            // An object entry is taken by its id, and any entry that names nothing registered is
            // skipped silently, unlike the game, which fails the tag when a required entry is
            // missing.
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (entry.startsWith("#")) {
                collect(registry, byId, ResourceLocation.parse(entry.substring(1)), out, seen);
            } else {
                registry.getHolder(ResourceLocation.parse(entry)).ifPresent(out::add);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static RecipeHolder<?> recipe(ResourceLocation id, JsonObject json) {
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
        if (serializer == null) throw new IllegalStateException("recipe " + id + ": unknown type " + json.get("type"));
        // A recipe that fails to parse throws and stops the whole load, unlike the game, which
        // logs the broken recipe and loads the rest.
        return new RecipeHolder<>(id, parse(((RecipeSerializer<Recipe<?>>) serializer).codec().codec(), json, "recipe " + id));
    }

    private static <R, T> void bindDataMap(DataMapType<R, T> type, JsonObject json) {
        Registry<R> registry = RegistryAccess.BUILTIN.registryOrThrow(type.registryKey());
        Map<ResourceKey<R>, T> values = new HashMap<>();
        // Each key is parsed as a plain id, so a #tag key, which NeoForge data maps apply to every
        // member of the tag, is not supported here; the replace and remove sections are not read
        // either.
        json.getAsJsonObject("values").entrySet().forEach(e -> values.put(
                ResourceKey.create(type.registryKey(), ResourceLocation.parse(e.getKey())),
                type.codec().parse(JsonOps.INSTANCE, e.getValue()).getOrThrow()));
        registry.bindDataMap(type, values);
    }

    private interface LootFunction {
        ItemStack apply(ItemStack stack, LootContext context);
    }

    private record LootEntry(Predicate<LootContext> when, int weight, @Nullable Item item, List<LootFunction> functions,
                             List<LootEntry> children) {
        // The item entry this entry stands for now: itself, or the first child of "alternatives" that applies.
        @Nullable
        LootEntry pick(LootContext context) {
            if (!when.test(context)) return null;
            if (item != null) return this;
            for (LootEntry child : children) {
                LootEntry picked = child.pick(context);
                if (picked != null) return picked;
            }
            return null;
        }
    }

    private record LootPool(Predicate<LootContext> when, ToIntFunction<RandomSource> rolls, List<LootEntry> entries) {}

    /** A loot table decoded up front; each roll runs the global loot modifiers with the table's id. */
    private static LootTable lootTable(ResourceLocation id, JsonObject json, List<IGlobalLootModifier> modifiers) {
        List<LootPool> pools = new ArrayList<>();
        try {
            for (JsonElement p : array(json, "pools")) {
                JsonObject pool = p.getAsJsonObject();
                // Pools read only conditions, rolls and entries, so bonus_rolls and pool-level
                // functions are ignored, unlike the game.
                pools.add(new LootPool(conditions(pool), number(pool.get("rolls")), array(pool, "entries").asList().stream()
                        .map(e -> lootEntry(e.getAsJsonObject())).toList()));
            }
        } catch (RuntimeException e) {
            throw new IllegalStateException("loot table " + id + ": " + e.getMessage(), e);
        }
        return new LootTable(context -> {
            context.setQueriedLootTableId(id);
            RandomSource random = context.getRandom();
            ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
            for (LootPool pool : pools) {
                if (!pool.when().test(context)) continue;
                for (int i = pool.rolls().applyAsInt(random); i > 0; i--) {
                    List<LootEntry> picked = pool.entries().stream().map(e -> e.pick(context)).filter(Objects::nonNull).toList();
                    if (picked.isEmpty()) continue;
                    // Entry quality is ignored, and so is the luck it adds: the game raises each
                    // weight by quality times luck, while here the weight stays fixed.
                    int pick = random.nextInt(picked.stream().mapToInt(LootEntry::weight).sum());
                    for (LootEntry entry : picked) {
                        if ((pick -= entry.weight()) >= 0) continue;
                        ItemStack stack = new ItemStack(entry.item());
                        for (LootFunction f : entry.functions()) stack = f.apply(stack, context);
                        out.add(stack);
                        break;
                    }
                }
            }
            for (IGlobalLootModifier modifier : modifiers) out = modifier.apply(out, context);
            return out;
        });
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static LootEntry lootEntry(JsonObject json) {
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        // Only item and alternatives entries exist here; the game's tag, loot_table, group,
        // sequence, empty and dynamic entries throw in this stub.
        return switch (json.get("type").getAsString()) {
            case "minecraft:item" -> new LootEntry(conditions(json), weight, parse(BuiltInRegistries.ITEM.byNameCodec(), json.get("name"), "item"),
                    array(json, "functions").asList().stream().map(f -> lootFunction(f.getAsJsonObject())).toList(), List.of());
            case "minecraft:alternatives" -> new LootEntry(conditions(json), weight, null, List.of(),
                    array(json, "children").asList().stream().map(c -> lootEntry(c.getAsJsonObject())).toList());
            default -> throw new IllegalStateException("unknown loot entry type " + json.get("type"));
        };
    }

    private static Predicate<LootContext> conditions(JsonObject json) {
        Predicate<LootContext> all = context -> true;
        for (JsonElement c : array(json, "conditions")) all = all.and(condition(c.getAsJsonObject()));
        return all;
    }

    private static Predicate<LootContext> condition(JsonObject json) {
        // Only three condition types are handled; others that the game supports, such as inverted,
        // any_of or survives_explosion, throw here.
        return switch (json.get("condition").getAsString()) {
            case "minecraft:random_chance" -> {
                float chance = json.get("chance").getAsFloat();
                yield context -> context.getRandom().nextFloat() < chance;
            }
            case "minecraft:block_state_property" -> blockStateProperty(json);
            case "minecraft:match_tool" -> {
                Predicate<ItemStack> predicate = itemPredicate(json.getAsJsonObject("predicate"));
                yield context -> {
                    ItemStack tool = context.getParamOrNull(LootContextParams.TOOL);
                    return tool != null && predicate.test(tool);
                };
            }
            default -> throw new IllegalStateException("unknown loot condition " + json.get("condition"));
        };
    }

    private static Predicate<LootContext> blockStateProperty(JsonObject json) {
        Block block = parse(BuiltInRegistries.BLOCK.byNameCodec(), json.get("block"), "block");
        Map<Property<?>, String> values = new HashMap<>();
        if (json.has("properties")) {
            json.getAsJsonObject("properties").entrySet().forEach(e -> values.put(Objects.requireNonNull(
                    block.getStateDefinition().getProperty(e.getKey()), () -> block + " has no property " + e.getKey()), e.getValue().getAsString()));
        }
        return context -> {
            BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
            return state != null && state.is(block) && values.entrySet().stream()
                    .allMatch(e -> e.getKey().getName(cast(state.getValue(e.getKey()))).equals(e.getValue()));
        };
    }

    /** Item predicates as the data uses them: sub-predicates on the enchantments of the stack. */
    private static Predicate<ItemStack> itemPredicate(JsonObject json) {
        Predicate<ItemStack> all = stack -> true;
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            // Only the enchantments sub-predicate is handled; items, count and the other
            // item-predicate fields that the game accepts throw here.
            if (!e.getKey().equals("predicates")) throw new IllegalStateException("unsupported item predicate " + e.getKey());
            for (Map.Entry<String, JsonElement> sub : e.getValue().getAsJsonObject().entrySet()) {
                if (!sub.getKey().equals("minecraft:enchantments")) throw new IllegalStateException("unsupported item sub-predicate " + sub.getKey());
                for (JsonElement p : sub.getValue().getAsJsonArray()) {
                    JsonObject o = p.getAsJsonObject();
                    JsonElement ids = o.get("enchantments");
                    List<Holder<Enchantment>> enchantments = parse(ENCHANTMENT.get().listOf(),
                            ids.isJsonArray() ? ids : JsonParser.parseString("[" + ids + "]"), "enchantments");
                    IntPredicate levels = o.has("levels") ? range(o.get("levels")) : level -> level > 0;
                    all = all.and(stack -> enchantments.stream().anyMatch(h -> {
                        int level = EnchantmentHelper.getItemEnchantmentLevel(h, stack);
                        return level > 0 && levels.test(level);
                    }));
                }
            }
        }
        return all;
    }

    private static final Supplier<Codec<Holder<Enchantment>>> ENCHANTMENT =
            () -> RegistryAccess.BUILTIN.<Enchantment>registryOrThrow(Registries.ENCHANTMENT).holderByNameCodec();

    private static IntPredicate range(JsonElement json) {
        if (json.isJsonPrimitive()) return level -> level == json.getAsInt();
        JsonObject o = json.getAsJsonObject();
        int min = o.has("min") ? o.get("min").getAsInt() : Integer.MIN_VALUE;
        int max = o.has("max") ? o.get("max").getAsInt() : Integer.MAX_VALUE;
        return level -> level >= min && level <= max;
    }

    private static LootFunction lootFunction(JsonObject json) {
        Predicate<LootContext> when = conditions(json);
        // Only these three functions are handled; other vanilla functions, such as
        // enchant_randomly or set_components, throw here.
        LootFunction function = switch (json.get("function").getAsString()) {
            case "minecraft:set_count" -> {
                ToIntFunction<RandomSource> count = number(json.get("count"));
                boolean add = json.has("add") && json.get("add").getAsBoolean();
                yield (stack, context) -> {
                    stack.setCount((add ? stack.getCount() : 0) + count.applyAsInt(context.getRandom()));
                    return stack;
                };
            }
            case "minecraft:apply_bonus" -> applyBonus(json);
            // Each item of the stack survives an explosion with chance 1 / radius.
            case "minecraft:explosion_decay" -> (stack, context) -> {
                Float radius = context.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                if (radius == null) return stack;
                int kept = 0;
                for (int i = 0; i < stack.getCount(); i++) if (context.getRandom().nextFloat() <= 1f / radius) kept++;
                stack.setCount(kept);
                return stack;
            };
            default -> throw new IllegalStateException("unknown loot function " + json.get("function"));
        };
        return (stack, context) -> when.test(context) ? function.apply(stack, context) : stack;
    }

    private interface Bonus {
        int apply(int count, int level, RandomSource random);
    }

    /** More items by the level of an enchantment on the tool (fortune). */
    private static LootFunction applyBonus(JsonObject json) {
        Holder<Enchantment> enchantment = parse(ENCHANTMENT.get(), json.get("enchantment"), "enchantment");
        Bonus bonus = switch (json.get("formula").getAsString()) {
            // Only the ore_drops formula is handled; the game's binomial_with_bonus_count and
            // uniform_bonus_count throw here.
            case "minecraft:ore_drops" -> (count, level, random) -> level > 0 ? count * (Math.max(0, random.nextInt(level + 2) - 1) + 1) : count;
            default -> throw new IllegalStateException("unknown bonus formula " + json.get("formula"));
        };
        return (stack, context) -> {
            ItemStack tool = context.getParamOrNull(LootContextParams.TOOL);
            int level = tool == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(enchantment, tool);
            stack.setCount(bonus.apply(stack.getCount(), level, context.getRandom()));
            return stack;
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> T cast(Comparable<?> value) {
        return (T) value;
    }

    /** A number provider: a constant, or uniform between min and max (inclusive as whole numbers). */
    private static ToIntFunction<RandomSource> number(JsonElement json) {
        if (json.isJsonPrimitive()) {
            int value = Mth.floor(json.getAsFloat());
            return random -> value;
        }
        JsonObject o = json.getAsJsonObject();
        String type = o.has("type") ? o.get("type").getAsString() : o.has("value") ? "minecraft:constant" : "minecraft:uniform";
        // Only constant and uniform providers are handled; the binomial and score providers that
        // the game supports throw here.
        return switch (type) {
            case "minecraft:constant" -> number(o.get("value"));
            case "minecraft:uniform" -> {
                int min = Mth.floor(o.get("min").getAsFloat());
                int max = Mth.floor(o.get("max").getAsFloat());
                yield random -> Mth.nextInt(random, min, max);
            }
            default -> throw new IllegalStateException("unknown number provider " + type);
        };
    }

    // World-gen data (nothing generates): the feature and placement types the data uses, with their settings.

    private static <E> Codec<E> dispatch(String key, Function<E, String> type, Map<String, MapCodec<? extends E>> codecs) {
        return Codec.STRING.comapFlatMap(s -> codecs.containsKey(s) ? DataResult.success(s) : DataResult.error(() -> "unknown " + key + " " + s),
                s -> s).dispatch(key, type, codecs::get);
    }

    private static final Codec<BlockState> BLOCK_STATE = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(BlockState::getBlock),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(s -> {
                Map<String, String> out = new HashMap<>();
                s.getValues().forEach((p, v) -> out.put(p.getName(), p.getName(cast(v))));
                return out;
            })
    ).apply(i, (block, properties) -> {
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : properties.entrySet()) state = withValue(state, block.getStateDefinition().getProperty(e.getKey()), e.getValue());
        return state;
    }));

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalStateException(property + " has no value " + value)));
    }

    /**
     * Targets read only their state, not the rule test that says which blocks they replace, and
     * discard_chance_on_air_exposure is not read, unlike the game's ore configuration codec.
     */
    private static final Codec<OreConfiguration> ORE = RecordCodecBuilder.create(i -> i.group(
            RecordCodecBuilder.<OreConfiguration.TargetBlockState>create(t -> t.group(BLOCK_STATE.fieldOf("state").forGetter(s -> s.state))
                    .apply(t, OreConfiguration.TargetBlockState::new)).listOf().fieldOf("targets").forGetter(c -> c.targetStates),
            Codec.intRange(0, 64).fieldOf("size").forGetter(c -> c.size)
    ).apply(i, OreConfiguration::new));

    /** A lake of one fluid walled by one block. */
    public record LakeConfiguration(BlockState fluid, BlockState barrier) {}

    /**
     * Only simple_state_provider is handled; the game's other block state provider types fail to
     * decode here.
     */
    private static final Codec<BlockState> STATE_PROVIDER = dispatch("type", s -> "minecraft:simple_state_provider",
            Map.of("minecraft:simple_state_provider", BLOCK_STATE.fieldOf("state")));

    private static final Codec<ConfiguredFeature<?, ?>> CONFIGURED_FEATURE = dispatch("type", f -> f.feature().toString(), Map.of(
            "minecraft:ore", ORE.fieldOf("config").xmap(c -> new ConfiguredFeature<>(ResourceLocation.withDefaultNamespace("ore"), c),
                    f -> (OreConfiguration) f.config()),
            "minecraft:lake", RecordCodecBuilder.<LakeConfiguration>create(i -> i.group(
                    STATE_PROVIDER.fieldOf("fluid").forGetter(LakeConfiguration::fluid),
                    STATE_PROVIDER.fieldOf("barrier").forGetter(LakeConfiguration::barrier)
            ).apply(i, LakeConfiguration::new)).fieldOf("config").xmap(c -> new ConfiguredFeature<>(ResourceLocation.withDefaultNamespace("lake"), c),
                    f -> (LakeConfiguration) f.config())));

    /** A placement step the stand-in has no class of its own for, with its setting (if any). */
    public static final class DataPlacement extends PlacementModifier {
        public final String type;
        public final Object setting;

        DataPlacement(String type, Object setting) {
            this.type = type;
            this.setting = setting;
        }
    }

    /** A height range: its distribution and the two anchors, e.g. {"absolute": -24} or {"above_bottom": 80}. */
    public record HeightProvider(String type, Map<String, Integer> min, Map<String, Integer> max) {}

    private static final Codec<Map<String, Integer>> ANCHOR = Codec.unboundedMap(Codec.STRING, Codec.INT).validate(m -> m.size() == 1
            && List.of("absolute", "above_bottom", "below_top").containsAll(m.keySet()) ? DataResult.success(m) : DataResult.error(() -> "bad anchor " + m));

    private static final Codec<PlacementModifier> PLACEMENT = dispatch("type", m -> m instanceof DataPlacement d ? d.type
            : m instanceof CountPlacement ? "minecraft:count" : "minecraft:rarity_filter", Map.of(
            "minecraft:count", CountPlacement.CODEC,
            "minecraft:rarity_filter", RarityFilter.CODEC,
            "minecraft:in_square", MapCodec.unit(() -> new DataPlacement("minecraft:in_square", null)),
            "minecraft:biome", MapCodec.unit(() -> new DataPlacement("minecraft:biome", null)),
            "minecraft:heightmap", Codec.STRING.fieldOf("heightmap").xmap(h -> new DataPlacement("minecraft:heightmap", h), d -> (String) d.setting),
            "minecraft:height_range", RecordCodecBuilder.<HeightProvider>create(i -> i.group(
                    Codec.STRING.fieldOf("type").forGetter(HeightProvider::type),
                    ANCHOR.fieldOf("min_inclusive").forGetter(HeightProvider::min),
                    ANCHOR.fieldOf("max_inclusive").forGetter(HeightProvider::max)
            ).apply(i, HeightProvider::new)).fieldOf("height").xmap(h -> new DataPlacement("minecraft:height_range", h), d -> (HeightProvider) d.setting)));

    private static final Codec<PlacedFeature> PLACED_FEATURE = RecordCodecBuilder.create(i -> i.group(
            Codec.lazyInitialized(() -> RegistryAccess.BUILTIN.<ConfiguredFeature<?, ?>>registryOrThrow(Registries.CONFIGURED_FEATURE).holderByNameCodec())
                    .fieldOf("feature").forGetter(PlacedFeature::feature),
            PLACEMENT.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
    ).apply(i, PlacedFeature::new));

    /** NeoForge's "add_features": placed features added to the biomes of a tag (or list) at one generation step. */
    public record AddFeaturesBiomeModifier(List<String> biomes, List<Holder<PlacedFeature>> features, String step) implements BiomeModifier {}

    private static <T> Codec<List<T>> oneOrList(Codec<T> codec) {
        return Codec.withAlternative(codec.listOf(), codec.xmap(List::of, l -> l.get(0)));
    }

    /**
     * Only add_features is handled, and its biomes stay unresolved strings; NeoForge's
     * remove_features, add_spawns, remove_spawns and other biome modifiers fail to decode here.
     */
    private static final Codec<BiomeModifier> BIOME_MODIFIER = dispatch("type", m -> "neoforge:add_features", Map.of(
            "neoforge:add_features", RecordCodecBuilder.<AddFeaturesBiomeModifier>mapCodec(i -> i.group(
                    oneOrList(Codec.STRING).fieldOf("biomes").forGetter(AddFeaturesBiomeModifier::biomes),
                    oneOrList(Codec.lazyInitialized(() -> RegistryAccess.BUILTIN.<PlacedFeature>registryOrThrow(Registries.PLACED_FEATURE).holderByNameCodec()))
                            .fieldOf("features").forGetter(AddFeaturesBiomeModifier::features),
                    Codec.STRING.fieldOf("step").forGetter(AddFeaturesBiomeModifier::step)
            ).apply(i, AddFeaturesBiomeModifier::new))));

    private static JsonElement read(URL url) {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
    }

    /** Every file under {@code root} on the class path, by its path from the class path root. */
    static Map<String, URL> list(String root) {
        Map<String, URL> out = new java.util.TreeMap<>();
        try {
            for (URL base : Collections.list(ModDataLoader.class.getClassLoader().getResources(root))) {
                if (base.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) base.openConnection()).getJarFile()) {
                        String prefix = base.toString().substring(0, base.toString().indexOf("!/") + 2);
                        jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(root + "/"))
                                .forEach(e -> out.putIfAbsent(e.getName(), url(prefix + e.getName())));
                    }
                } else {
                    Path dir = Path.of(URI.create(base.toString()));
                    Path top = dir.getParent();
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile).forEach(p -> out.putIfAbsent(
                                top.relativize(p).toString().replace('\\', '/'), url(p.toUri().toString())));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static URL url(String spec) {
        try {
            return URI.create(spec).toURL();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
