/*
 * Registers one recipe type and its serializer for the imag fusor, each in its own deferred
 * register, and register wires both to the mod bus.
 */
package com.bribevan.registry;

import com.bribevan.crafting.ImagFusorRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    private ModRecipes() {}

    private static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "bribevan");

    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "bribevan");

    /**
     * The id passed to RecipeType.simple repeats the registry name, so both read
     * bribevan:imag_fusor.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<ImagFusorRecipe>> IMAG_FUSOR =
            TYPES.register("imag_fusor", () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("bribevan", "imag_fusor")));

    /**
     * Shares the imag_fusor path with the type above without a clash, since it lives in the
     * separate recipe serializer registry; recipe JSON selects this serializer by
     * bribevan:imag_fusor.
     */
    public static final DeferredHolder<RecipeSerializer<?>, ImagFusorRecipe.Serializer> IMAG_FUSOR_SERIALIZER =
            SERIALIZERS.register("imag_fusor", ImagFusorRecipe.Serializer::new);

    /**
     * Both registers must be attached; leaving out SERIALIZERS would leave IMAG_FUSOR_SERIALIZER
     * unbound and its recipes unreadable.
     */
    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
        SERIALIZERS.register(modEventBus);
    }
}
