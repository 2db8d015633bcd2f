/*
 * Global loot modifier that, when a loot table whose path starts with "chests/" is rolled, appends
 * one stack of a configured item with a configured probability. The codec reads the item by
 * registry name, an optional count from 1 to 64 that defaults to 1, and a required chance from 0
 * to 1, then passes them to the constructor together with the inherited conditions. doApply reuses
 * the chest-path test from InductionFactorLootModifier and draws one float from the context's
 * random source on each chest roll.
 */
package com.bribevan.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a configured stack of a configured item to chest loot, with a configured chance.
 */
public class ChestItemLootModifier extends LootModifier {
    /**
     * Decoding rejects counts outside 1 to 64 and chances outside 0 to 1, so modifiers built from
     * data keep those ranges; the public constructor itself checks nothing.
     */
    public static final MapCodec<ChestItemLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(m -> m.item))
            .and(Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(m -> m.count))
            .and(Codec.floatRange(0.0F, 1.0F).fieldOf("chance").forGetter(m -> m.chance))
            .apply(inst, ChestItemLootModifier::new));

    private final Item item;
    private final int count;
    private final float chance;

    public ChestItemLootModifier(LootItemCondition[] conditions, Item item, int count, float chance) {
        super(conditions);
        this.item = item;
        this.count = count;
        this.chance = chance;
    }

    public Item item() {
        return item;
    }

    public int count() {
        return count;
    }

    public float chance() {
        return chance;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The table check runs first, so non-chest tables use no random draw. With chance 0.25, a
        // draw of 0.24 adds the stack and 0.25 does not. Chance 0 never adds, and chance 1 always
        // adds because nextFloat stays below 1.
        if (InductionFactorLootModifier.isChestTable(context.getQueriedLootTableId())
                && context.getRandom().nextFloat() < chance) {
            loot.add(new ItemStack(item, count));
        }
        return loot;
    }

    @Override
    public com.mojang.serialization.MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
