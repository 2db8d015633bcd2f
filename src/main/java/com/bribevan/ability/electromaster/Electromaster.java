/*
 * Registers the Electromaster category and its skill tree as deferred registry entries. Each
 * skill's ID is the category path plus a suffix, such as "electromaster/arc_gen". Skills link to
 * each other through parent and dependency IDs taken from other holders' getId(), each with a
 * float weight and a GUI position. Everything is registered when the class loads, which init()
 * triggers.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Anchor for the Electromaster category and its skill tree. Skill IDs are sub-paths of the
 * category path.
 */
public final class Electromaster {
    /**
     * Its path is both the category's registry name and the prefix of every skill ID below.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster");
    /** Electromaster category color (ARGB). */
    public static final int COLOR = 1679061456;

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private Electromaster() {}

    /**
     * The supplier builds the Category only when the registry asks for it.
     */
    public static final DeferredHolder<Category, Category> CATEGORY = AbilityRegistries.CATEGORIES.register(ID.getPath(), () -> new Category(COLOR, 1.0f));

    /**
     * Root of the tree: no parent or dependency is set, so every other skill descends from it.
     */
    public static final DeferredHolder<Skill, ArcGenSkill> ARC_GEN = AbilityRegistries.SKILLS.register(ID.getPath() + "/arc_gen",
            () -> new ArcGenSkill(new Skill.Properties(ID, 1).guiPos(24, 46)));

    /**
     * Hangs off Arc Gen with a 0.3 parent weight and no dependency.
     */
    public static final DeferredHolder<Skill, ChargingSkill> CHARGING = AbilityRegistries.SKILLS.register(ID.getPath() + "/charging",
            () -> new ChargingSkill(new Skill.Properties(ID, 1)
                    .parent(ARC_GEN.getId(), 0.3f).guiPos(55, 18)));

    /**
     * Needs both links at full weight: Arc Gen as parent and Charging as dependency.
     */
    public static final DeferredHolder<Skill, BodyIntensifySkill> BODY_INTENSIFY = AbilityRegistries.SKILLS.register(ID.getPath() + "/body_intensify",
            () -> new BodyIntensifySkill(new Skill.Properties(ID, 3)
                    .parent(ARC_GEN.getId(), 1.0f).dependency(CHARGING.getId(), 1.0f).guiPos(97, 15)));

    // Magnetic Movement and Thunder Bolt both hang off Arc Gen and depend on Charging.
    public static final DeferredHolder<Skill, MagMovementSkill> MAG_MOVEMENT = AbilityRegistries.SKILLS.register(ID.getPath() + "/mag_movement",
            () -> new MagMovementSkill(new Skill.Properties(ID, 2)
                    .parent(ARC_GEN.getId(), 0.0f).dependency(CHARGING.getId(), 0.7f).guiPos(137, 35)));

    public static final DeferredHolder<Skill, ThunderBoltSkill> THUNDER_BOLT = AbilityRegistries.SKILLS.register(ID.getPath() + "/thunder_bolt",
            () -> new ThunderBoltSkill(new Skill.Properties(ID, 4)
                    .parent(ARC_GEN.getId(), 0.0f).dependency(CHARGING.getId(), 0.7f).guiPos(86, 67)));

    // Parented under Magnetic Movement.
    public static final DeferredHolder<Skill, MagManipSkill> MAG_MANIP = AbilityRegistries.SKILLS.register(ID.getPath() + "/mag_manip",
            () -> new MagManipSkill(new Skill.Properties(ID, 2)
                    .parent(MAG_MOVEMENT.getId(), 0.5f).guiPos(204, 33)));

    // Railgun: parent Thunder Bolt, dependency Magnetic Manipulation.
    public static final DeferredHolder<Skill, RailgunSkill> RAILGUN = AbilityRegistries.SKILLS.register(ID.getPath() + "/railgun",
            () -> new RailgunSkill(new Skill.Properties(ID, 4)
                    .parent(THUNDER_BOLT.getId(), 0.3f).dependency(MAG_MANIP.getId(), 1.0f).guiPos(164, 59)));

    /**
     * Parented under Magnetic Manipulation, so it sits two steps below Magnetic Movement.
     */
    public static final DeferredHolder<Skill, MineDetectSkill> MINE_DETECT = AbilityRegistries.SKILLS.register(ID.getPath() + "/mine_detect",
            () -> new MineDetectSkill(new Skill.Properties(ID, 3)
                    .parent(MAG_MANIP.getId(), 1.0f).guiPos(225, 12)));

    // Thunderclap — branches off Thunder Bolt.
    public static final DeferredHolder<Skill, ThunderclapSkill> THUNDER_CLAP = AbilityRegistries.SKILLS.register(ID.getPath() + "/thunder_clap",
            () -> new ThunderclapSkill(new Skill.Properties(ID, 5)
                    .parent(THUNDER_BOLT.getId(), 1.0f).guiPos(204, 80)));

    /**
     * GenericSkill.registerFor adds this category's generic skills to the same SKILLS registry,
     * keyed by GenericRules.Kind, after the tree skills above.
     */
    public static final Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> GENERICS = GenericSkill.registerFor(AbilityRegistries.SKILLS, ID);

    /** Class-load hook so this category's entries get registered. */
    public static void init() {}
}
