/*
 * Registers the vector manipulation category and its skills as deferred registry entries, each
 * named by the category path plus "/" and the skill name. Each skill gets a level, a GUI position
 * and, except dir_shock, a parent referenced by id, forming a tree: dir_shock leads to
 * ground_shock and vec_accel; ground_shock to dir_blast, then blood_retro; vec_accel to
 * vec_deviation and storm_wing; vec_deviation to vec_reflection; storm_wing to plasma_cannon. The
 * generic skills are registered for the same category id.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The 벡터조작 (vector manipulation) category and its skills.
 */
public final class VecManip {
    private VecManip() {}

    /**
     * Every skill registration below prefixes its name with this id's path, so renaming it moves
     * every skill's registry name.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "vecmanip");

    public static final int COLOR = 0x91404040;

    /**
     * The supplier runs only when the registry fires, so the Category is built lazily, with COLOR
     * and a 1.0F second argument.
     */
    public static final DeferredHolder<Category, Category> CATEGORY =
            AbilityRegistries.CATEGORIES.register(ID.getPath(), () ->
                    new Category(COLOR, 1.0F));

    /** 방향 충격 (Directed Shock) — LV1. */
    public static final DeferredHolder<Skill, DirShockSkill> DIR_SHOCK =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/dir_shock", () ->
                    new DirShockSkill(new Skill.Properties(ID, 1)
                            .guiPos(16, 45)));

    /**
     * Keeps the namespace and appends to the path, so skillId("dir_shock") gives
     * vecmanip/dir_shock, the same path DIR_SHOCK registers under. Parent links depend on that
     * match: a misspelt name here points at no registered skill.
     */
    public static ResourceLocation skillId(String name) { return ID.withPath(p -> p + "/" + name); }

    /** 광역 충격 (Ground Shock) — LV1. */
    public static final ResourceLocation GROUND_SHOCK_ID = skillId("ground_shock");
    /**
     * Its parent id is written out by name rather than taken from the DIR_SHOCK holder, so the
     * holders can be declared in any order without resolving one another.
     */
    public static final DeferredHolder<Skill, GroundShockSkill> GROUND_SHOCK =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/ground_shock", () ->
                    new GroundShockSkill(new Skill.Properties(ID, 1)
                            .parent(skillId("dir_shock"), 0F)
                            .guiPos(64, 85)));

    /** 방향 가속 (Vector Acceleration) — LV2. Shoots the player along their heading. */
    public static final DeferredHolder<Skill, VecAccelSkill> VEC_ACCEL =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/vec_accel", () ->
                    new VecAccelSkill(new Skill.Properties(ID, 2)
                            .guiPos(76, 40)
                            .parent(skillId("dir_shock"), 0F)));

    /** 벡터 편향 (Vector Deflector) — LV2. A CP-draining field that stops nearby
     *  entities and reduces player damage (more as 경험치 rises). */
    public static final DeferredHolder<Skill, VecDeviationSkill> VEC_DEVIATION =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/vec_deviation", () ->
                    new VecDeviationSkill(new Skill.Properties(ID, 2)
                            .guiPos(145, 53)
                            .parent(skillId("vec_accel"), 0F)));

    /** 지향 파괴 — LV3. */
    public static final DeferredHolder<Skill, DirBlastSkill> DIR_BLAST =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/dir_blast", () ->
                    new DirBlastSkill(new Skill.Properties(ID, 3)
                            .guiPos(136, 80)
                            .parent(skillId("ground_shock"), 0F)));

    /** 스톰 윙 (Storm Wing) — LV3. */
    public static final DeferredHolder<Skill, StormWingSkill> STORM_WING =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/storm_wing", () ->
                    new StormWingSkill(new Skill.Properties(ID, 3)
                            .guiPos(130, 20)
                            .parent(skillId("vec_accel"), 0F)));

    /** 블러드 레트로 (Blood Retrograde) — LV4. */
    public static final DeferredHolder<Skill, BloodRetroSkill> BLOOD_RETRO =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/blood_retro", () ->
                    new BloodRetroSkill(new Skill.Properties(ID, 4)
                            .guiPos(204, 83)
                            .parent(skillId("dir_blast"), 0F)));

    /** 벡터 반사 (Vector Reflection) — LV4. */
    public static final DeferredHolder<Skill, VecReflectionSkill> VEC_REFLECTION =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/vec_reflection", () ->
                    new VecReflectionSkill(new Skill.Properties(ID, 4)
                            .guiPos(210, 50)
                            .parent(skillId("vec_deviation"), 0F)));

    /** 플라즈마캐논 (Plasma Cannon) — LV5. */
    public static final DeferredHolder<Skill, PlasmaCannonSkill> PLASMA_CANNON =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/plasma_cannon", () ->
                    new PlasmaCannonSkill(new Skill.Properties(ID, 5)
                            .guiPos(175, 14)
                            .parent(skillId("storm_wing"), 0F)));

    /** The generic skills registered for this category. */
    public static final Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> GENERICS =
            GenericSkill.registerFor(AbilityRegistries.SKILLS, ID);

    /**
     * Empty on purpose: calling it loads and initialises this class, which runs every static
     * register call above; until then nothing is registered.
     */
    public static void init() { }
}
