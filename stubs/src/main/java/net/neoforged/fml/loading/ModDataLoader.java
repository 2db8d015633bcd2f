// Stand-in for the host (resource and data pack loading): reads the mod's lang, tags, recipes, damage types, loot tables and data maps.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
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
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class ModDataLoader {
    private ModDataLoader() {
    }

    /** Client resources: the English text that translatable components resolve through. */
    public static void loadAssets() {
        Map<String, String> language = new HashMap<>();
        list("assets").forEach((path, url) -> {
            if (path.endsWith("/lang/en_us.json")) {
                read(url).getAsJsonObject().entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            }
        });
        TranslatableContents.setLanguage(language);
    }

    /** Server data, in the order the host reloads it. */
    public static void loadData(MinecraftServer server, List<DataMapType<?, ?>> dataMapTypes) {
        Map<String, URL> data = list("data");
        Registry<DamageType> damageTypes = RegistryAccess.BUILTIN.registryOrThrow(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        Map<String, Map<ResourceLocation, JsonObject>> tags = new LinkedHashMap<>();
        data.forEach((path, url) -> {
            String[] parts = path.split("/", 3);
            if (parts.length < 3 || !path.endsWith(".json")) return;
            String ns = parts[1];
            String rest = parts[2].substring(0, parts[2].length() - 5);
            if (rest.startsWith("damage_type/")) {
                JsonObject json = read(url).getAsJsonObject();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, rest.substring(12));
                if (!damageTypes.containsKey(id)) {
                    Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(),
                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0f));
                }
            } else if (rest.startsWith("tags/")) {
                String tagPath = rest.substring(5);
                int slash = tagPath.indexOf('/');
                tags.computeIfAbsent(tagPath.substring(0, slash), k -> new LinkedHashMap<>())
                        .put(ResourceLocation.fromNamespaceAndPath(ns, tagPath.substring(slash + 1)), read(url).getAsJsonObject());
            } else if (rest.startsWith("recipe/")) {
                recipes.add(recipe(ResourceLocation.fromNamespaceAndPath(ns, rest.substring(7)), read(url).getAsJsonObject()));
            } else if (rest.startsWith("loot_table/")) {
                ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.fromNamespaceAndPath(ns, rest.substring(11)));
                server.reloadableRegistries().putLootTable(key, lootTable(read(url).getAsJsonObject()));
            }
        });
        tags.forEach((dir, byId) -> bindTags(tagRegistry(dir), byId));
        for (DataMapType<?, ?> type : dataMapTypes) {
            URL url = data.get("data/" + type.id().getNamespace() + "/data_maps/"
                    + type.registryKey().location().getPath() + "/" + type.id().getPath() + ".json");
            if (url != null) bindDataMap(type, read(url).getAsJsonObject());
        }
        server.getRecipeManager().replaceRecipes(recipes);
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
        Recipe<?> recipe = ((RecipeSerializer<Recipe<?>>) serializer).codec().codec().parse(JsonOps.INSTANCE, json)
                .getOrThrow(message -> new IllegalStateException("recipe " + id + ": " + message));
        return new RecipeHolder<>(id, recipe);
    }

    private static <R, T> void bindDataMap(DataMapType<R, T> type, JsonObject json) {
        Registry<R> registry = RegistryAccess.BUILTIN.registryOrThrow(type.registryKey());
        Map<ResourceKey<R>, T> values = new HashMap<>();
        json.getAsJsonObject("values").entrySet().forEach(e -> values.put(
                ResourceKey.create(type.registryKey(), ResourceLocation.parse(e.getKey())),
                type.codec().parse(JsonOps.INSTANCE, e.getValue()).getOrThrow()));
        registry.bindDataMap(type, values);
    }

    /** Loot tables of item entries with counts and the conditions block drops use. */
    private static LootTable lootTable(JsonObject json) {
        List<JsonObject> pools = new ArrayList<>();
        if (json.has("pools")) json.getAsJsonArray("pools").forEach(p -> pools.add(p.getAsJsonObject()));
        return new LootTable(context -> {
            List<ItemStack> out = new ArrayList<>();
            for (JsonObject pool : pools) {
                if (!conditions(pool, context)) continue;
                int rolls = number(pool.get("rolls"), context.getRandom());
                for (int i = 0; i < rolls; i++) {
                    List<JsonObject> entries = new ArrayList<>();
                    pool.getAsJsonArray("entries").forEach(e -> {
                        if (conditions(e.getAsJsonObject(), context)) entries.add(e.getAsJsonObject());
                    });
                    if (entries.isEmpty()) continue;
                    JsonObject entry = pickWeighted(entries, context.getRandom());
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject fn = f.getAsJsonObject();
                            if (fn.get("function").getAsString().endsWith("set_count") && conditions(fn, context)) {
                                stack.setCount(number(fn.get("count"), context.getRandom()));
                            }
                        }
                    }
                    out.add(stack);
                }
            }
            return out;
        });
    }

    private static JsonObject pickWeighted(List<JsonObject> entries, RandomSource random) {
        int total = entries.stream().mapToInt(e -> e.has("weight") ? e.get("weight").getAsInt() : 1).sum();
        int pick = random.nextInt(total);
        for (JsonObject e : entries) {
            pick -= e.has("weight") ? e.get("weight").getAsInt() : 1;
            if (pick < 0) return e;
        }
        return entries.get(0);
    }

    private static boolean conditions(JsonObject holder, LootContext context) {
        if (!holder.has("conditions")) return true;
        for (JsonElement c : holder.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            String type = cond.get("condition").getAsString();
            if (type.endsWith("random_chance") && context.getRandom().nextFloat() >= cond.get("chance").getAsFloat()) {
                return false;
            }
            if (type.endsWith("block_state_property") && !stateMatches(cond, context.getParamOrNull(LootContextParams.BLOCK_STATE))) {
                return false;
            }
        }
        return true;
    }

    private static boolean stateMatches(JsonObject cond, BlockState state) {
        if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(cond.get("block").getAsString())) {
            return false;
        }
        if (!cond.has("properties")) return true;
        for (Map.Entry<String, JsonElement> e : cond.getAsJsonObject("properties").entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (property == null || !property.getName(cast(state.getValue(property))).equals(e.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> T cast(Comparable<?> value) {
        return (T) value;
    }

    private static int number(JsonElement json, RandomSource random) {
        if (json.isJsonPrimitive()) return json.getAsInt();
        JsonObject o = json.getAsJsonObject();
        return Mth.floor(o.get("min").getAsFloat() + random.nextFloat() * (o.get("max").getAsFloat() + 1 - o.get("min").getAsFloat()));
    }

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
