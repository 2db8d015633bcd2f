package com.bribevan.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * All damage types for the mod. Damage types live in data/<namespace>/damage_type/<name>.json.
 *
 * Each constant is just a ResourceKey — the actual attributes (exhaustion, scaling, etc.)
 * are defined in the JSON file. Looking up the corresponding DamageType entry happens at
 * runtime via the world's damageSources() lookup.
 */
public final class ModDamageTypes {

    private ModDamageTypes() {}

    /**
     * Each path must match a JSON file name under damage_type. Creating the key does not check
     * that the file exists; a missing entry only shows up when the key is looked up in a world.
     */
    public static final ResourceKey<DamageType> ARC_GEN       = key("arc_gen");
    public static final ResourceKey<DamageType> THUNDER_BOLT  = key("thunder_bolt");
    public static final ResourceKey<DamageType> RAILGUN       = key("railgun");
    public static final ResourceKey<DamageType> MAG_MANIP     = key("mag_manip");
    public static final ResourceKey<DamageType> THUNDER_CLAP  = key("thunder_clap");
    public static final ResourceKey<DamageType> ELECTRON_BOMB = key("electron_bomb");
    public static final ResourceKey<DamageType> SCATTER_BOMB  = key("scatter_bomb");
    public static final ResourceKey<DamageType> SCATTER_BOMB_SELF = key("scatter_bomb_self");
    public static final ResourceKey<DamageType> LIGHT_SHIELD  = key("light_shield");
    public static final ResourceKey<DamageType> MELTDOWNER    = key("meltdowner");
    public static final ResourceKey<DamageType> RAY_BARRAGE   = key("ray_barrage");
    public static final ResourceKey<DamageType> JET_ENGINE    = key("jet_engine");
    public static final ResourceKey<DamageType> ELECTRON_MISSILE = key("electron_missile");
    public static final ResourceKey<DamageType> THREATENING_TELEPORT = key("threatening_teleport");
    public static final ResourceKey<DamageType> FLESH_RIPPING = key("flesh_ripping");
    public static final ResourceKey<DamageType> SHIFT_TELEPORT = key("shift_teleport");
    public static final ResourceKey<DamageType> DIR_SHOCK     = key("dir_shock");
    public static final ResourceKey<DamageType> GROUND_SHOCK  = key("ground_shock");
    public static final ResourceKey<DamageType> DIR_BLAST     = key("dir_blast");
    public static final ResourceKey<DamageType> BLOOD_RETRO   = key("blood_retro");
    public static final ResourceKey<DamageType> VEC_REFLECTION = key("vec_reflection");
    public static final ResourceKey<DamageType> PLASMA_CANNON = key("plasma_cannon");

    // ---- helpers ----

    private static ResourceKey<DamageType> key(String name) {
        // The namespace must be the same "bribevan" string that the registers and data
        // folders use, or the keys will point at entries that do not exist.
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("bribevan", name));
    }

    /** Convenience: build a DamageSource of the given type caused by the attacker. */
    public static DamageSource source(Entity attacker, ResourceKey<DamageType> type) {
        // The attacker counts as both the direct and the causing entity. The attacker must not be
        // null, and the type is resolved through the attacker's own level.
        return attacker.damageSources().source(type, attacker);
    }
}
