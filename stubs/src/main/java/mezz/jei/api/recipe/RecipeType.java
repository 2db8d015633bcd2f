// Stand-in for the host (JEI): names a category's recipes and their class.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends RecipeHolder<?>> RecipeType<R> createRecipeHolderType(ResourceLocation uid) {
        return new RecipeType<>(uid, (Class<R>) (Class) RecipeHolder.class);
    }
}
