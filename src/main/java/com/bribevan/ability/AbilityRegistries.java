package com.bribevan.ability;

import com.bribevan.BribeVan;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.vecmanip.VecManip;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Owns the synced {@link Category} and {@link Skill} registries. Gameplay code looks up
 * definitions through {@link #category} / {@link #skill}, which return {@link Optional}
 * (empty for a null or unknown id).
 */
public final class AbilityRegistries {
    /**
     * These keys name the custom registries bribevan:category and bribevan:skill.
     */
    public static final ResourceKey<Registry<Category>> CATEGORY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(BribeVan.MODID, "category"));
    public static final ResourceKey<Registry<Skill>> SKILL_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(BribeVan.MODID, "skill"));

    public static final DeferredRegister<Category> CATEGORIES =
            DeferredRegister.create(CATEGORY_KEY, BribeVan.MODID);
    public static final DeferredRegister<Skill> SKILLS =
            DeferredRegister.create(SKILL_KEY, BribeVan.MODID);

    /**
     * Built during class initialization, which happens before register() can attach the
     * DeferredRegisters. sync(true) sends the entries to clients, so both sides must register the
     * same ids.
     */
    public static final Registry<Category> CATEGORY_REGISTRY =
            CATEGORIES.makeRegistry(builder -> builder.sync(true));
    public static final Registry<Skill> SKILL_REGISTRY =
            SKILLS.makeRegistry(builder -> builder.sync(true));

    private AbilityRegistries() {}

    public static void register(IEventBus modEventBus) {
        // Initializes each category's definitions before the registers are attached to the bus.
        Electromaster.init();
        Meltdowner.init();
        Teleporter.init();
        VecManip.init();
        CATEGORIES.register(modEventBus);
        SKILLS.register(modEventBus);
    }

    public static Optional<Category> category(@Nullable ResourceLocation id) {
        // Registry.get gives null for an unknown id, and Optional.ofNullable turns that into
        // empty; a null id never reaches the registry.
        return id == null ? Optional.empty() : Optional.ofNullable(CATEGORY_REGISTRY.get(id));
    }

    public static Optional<Skill> skill(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(SKILL_REGISTRY.get(id));
    }
}
