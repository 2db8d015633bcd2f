/*
 * Registers the codecs of two global loot modifiers under the "bribevan" namespace, so loot
 * modifier JSON in data packs can name them by type, for example "bribevan:induction_factor".
 */
package com.bribevan.registry;

import com.mojang.serialization.MapCodec;
import com.bribevan.loot.ChestItemLootModifier;
import com.bribevan.loot.InductionFactorLootModifier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModLootModifiers {

    private ModLootModifiers() {}

    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "bribevan");

    /**
     * The supplier returns the modifier's existing static CODEC; data files refer to the
     * registered name, not to the class.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<InductionFactorLootModifier>>
            INDUCTION_FACTOR = MODIFIERS.register("induction_factor",
            () -> InductionFactorLootModifier.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<ChestItemLootModifier>>
            CHEST_ITEM = MODIFIERS.register("chest_item",
            () -> ChestItemLootModifier.CODEC);

    public static void register(IEventBus modEventBus) {
        // Without this call on the mod bus neither codec is registered and modifier files that use
        // them fail to load.
        MODIFIERS.register(modEventBus);
    }
}
