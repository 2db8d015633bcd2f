/*
 * Declares one data map that attaches a positive float difficulty to entity types, read from data
 * packs, and exposes the hook that makes the game aware of it. The map type is built once at class
 * load, but it only becomes readable after register has been called from the mod-bus
 * RegisterDataMapTypesEvent.
 */
package com.bribevan.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Data Maps for per-EntityType properties, editable through data packs instead of
 * being hard-coded in the mod jar.
 */
public final class ModDataMaps {

    private ModDataMaps() {}

    /** Per-entity-type difficulty used by Vector Manipulation. */
    public static final DataMapType<EntityType<?>, VecDifficulty> VECMANIP_DIFFICULTY =
            DataMapType.<EntityType<?>, VecDifficulty>builder(
                            ResourceLocation.fromNamespaceAndPath("bribevan", "vecmanip_difficulty"),
                            Registries.ENTITY_TYPE,
                            VecDifficulty.CODEC
                    )
                    .build();

    /** Difficulty factor; must be positive. */
    public record VecDifficulty(float difficulty) {
        /**
         * The codec expects an object with one field, for example {"difficulty": 2.5};
         * POSITIVE_FLOAT rejects zero or negative values, so such an entry fails to decode.
         */
        public static final Codec<VecDifficulty> CODEC = RecordCodecBuilder.create(in -> in.group(
                ExtraCodecs.POSITIVE_FLOAT
                        .fieldOf("difficulty").forGetter(VecDifficulty::difficulty)
        ).apply(in, VecDifficulty::new));
    }

    public static void register(RegisterDataMapTypesEvent event) {
        event.register(VECMANIP_DIFFICULTY);
    }
}
