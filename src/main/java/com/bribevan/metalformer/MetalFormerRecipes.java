/*
 * Resolves what the Metal Former does with an input stack in a given mode, and returns it as an
 * Operation holding input count, result, time and energy. find first asks the recipe manager for a
 * datapack recipe. Only when none matches and the mode is REFINE does it check two item tags and
 * derive an operation from the item's vanilla smelting recipe through smeltingBased.
 */
package com.bribevan.metalformer;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

/**
 * Looks up Metal Former operations. In REFINE mode, tagged items without an
 * explicit recipe fall back to vanilla smelting with a multiplied output.
 */
public final class MetalFormerRecipes {
    public static final TagKey<Item> REFINE_BY_SMELTING = TagKey.create(
            net.minecraft.core.registries.Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("bribevan", "metal_former/refine_by_smelting"));
    public static final TagKey<Item> REFINE_RAW_BY_SMELTING = TagKey.create(
            net.minecraft.core.registries.Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("bribevan", "metal_former/refine_raw_by_smelting"));

    public static final int ORE_MULTIPLIER = 4;
    public static final int RAW_MULTIPLIER = 2;
    public static final int ORE_ENERGY = 1600;

    /**
     * inputCount is the sized ingredient's count for datapack recipes and always 1 for
     * smelting-derived operations.
     */
    public record Operation(int inputCount, ItemStack result, int time, int energy) {
    }

    private MetalFormerRecipes() {
    }

    /**
     * Returns the recipe that applies to this stack in this mode, if any.
     * Explicit datapack recipes take priority; in REFINE mode it otherwise
     * falls back to the smelting-based tag rule.
     */
    public static Optional<Operation> find(Level level, MetalFormerMode mode, ItemStack input) {
        if (input.isEmpty()) {
            return Optional.empty();
        }

        MetalFormerInput recipeInput = new MetalFormerInput(input, mode);
        Optional<Operation> explicit = level.getRecipeManager()
                .getRecipeFor(MetalFormerRegistry.RECIPE_TYPE.get(), recipeInput, level)
                .map(holder -> new Operation(holder.value().ingredient().count(), holder.value().assemble(recipeInput, level.registryAccess()),
                        holder.value().time(), holder.value().energy()));

        // A matching datapack recipe always wins. Modes other than REFINE never fall back and
        // return empty when nothing matched.
        if (explicit.isPresent() || mode != MetalFormerMode.REFINE) {
            return explicit;
        }

        // The tags are checked in this order, so an item in both tags gets the ore rule: four
        // times the output at 1600 energy, rather than twice the output at 800 energy for the raw
        // tag.
        if (input.is(REFINE_BY_SMELTING)) {
            return smeltingBased(level, input, ORE_MULTIPLIER, ORE_ENERGY);
        }
        if (input.is(REFINE_RAW_BY_SMELTING)) {
            return smeltingBased(level, input, RAW_MULTIPLIER, ORE_ENERGY / 2);
        }
        return explicit;
    }

    public static Optional<Operation> smeltingBased(Level level, ItemStack input, int multiplier, int energy) {
        // The lookup uses a one-item copy, so the stack passed in is left untouched.
        SingleRecipeInput smeltInput = new SingleRecipeInput(input.copyWithCount(1));
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, smeltInput, level)
                .map(holder -> {
                    ItemStack out = holder.value().assemble(smeltInput, level.registryAccess());
                    // Scales the smelted output and caps it at both 64 and the item's max stack
                    // size. For example, one ingot times 4 gives 4, while an output whose max
                    // stack size is 1 stays at 1.
                    out.setCount(Math.min(Math.min(out.getCount() * multiplier, 64), out.getMaxStackSize()));
                    return new Operation(1, out, MetalFormerRecipe.DEFAULT_TIME, energy);
                })
                .filter(op -> !op.result().isEmpty());
    }
}
