/*
 * Global loot modifier that, for chest loot tables, rolls against a chance and on success adds one
 * Induction Factor for a Category picked uniformly from the Category registry. The chance is 0.02
 * unless the data sets one. The static chest-path test is also used by ChestItemLootModifier.
 */
package com.bribevan.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.item.InductionFactorItem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds occasional Induction Factors to chest loot.
 * <p>
 * Which factor drops is chosen at random from the Category registry.
 */
public class InductionFactorLootModifier extends LootModifier {
    /**
     * Used when the "chance" field is absent from the modifier's data.
     */
    public static final float DEFAULT_CHANCE = 0.02F;

    public static final MapCodec<InductionFactorLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(Codec.floatRange(0.0F, 1.0F).optionalFieldOf("chance", DEFAULT_CHANCE).forGetter(m -> m.chance))
            .apply(inst, InductionFactorLootModifier::new));

    private final float chance;

    public InductionFactorLootModifier(LootItemCondition[] conditions, float chance) {
        super(conditions);
        this.chance = chance;
    }

    /** True for loot tables whose path starts with "chests/". */
    public static boolean isChestTable(ResourceLocation tableId) {
        // A null id yields false instead of throwing. For example, "chests/simple_dungeon" matches
        // and "entities/zombie" does not.
        return tableId != null && tableId.getPath().startsWith("chests/");
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Loot passes through unchanged unless the table is a chest table and the draw falls below
        // chance.
        if (!isChestTable(context.getQueriedLootTableId()) || context.getRandom().nextFloat() >= chance) {
            return loot;
        }
        // The registry is copied into a list on each successful roll so that a random index can
        // select from it.
        List<Category> all = AbilityRegistries.CATEGORY_REGISTRY.stream().toList();
        // An empty registry would make nextInt(0) throw, so the loot is returned as is.
        if (all.isEmpty()) {
            return loot;
        }
        // The pick is uniform; with four categories, nextInt(4) yields 0 to 3.
        Category category = all.get(context.getRandom().nextInt(all.size()));
        loot.add(InductionFactorItem.of(category.getId()));
        return loot;
    }

    @Override
    public com.mojang.serialization.MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
