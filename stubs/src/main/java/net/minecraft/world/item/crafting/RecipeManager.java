// Stand-in for the host (Minecraft): the recipes a server holds, looked up by type and input.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    @Nullable
    private final HolderLookup.Provider registries;
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
        this(null);
    }

    public RecipeManager(@Nullable HolderLookup.Provider registries) {
        this.registries = registries;
    }

    // Replaces every held recipe (the data loader fills it this way).
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        // A repeated id replaces the earlier recipe here and keeps the earlier one's place in the
        // order; Minecraft builds an immutable map and throws on a duplicate id.
        for (RecipeHolder<?> h : recipes) byName.put(h.id(), h);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(byName.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }
}
