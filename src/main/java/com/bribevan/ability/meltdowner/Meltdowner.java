/*
 * Declares the Meltdowner category and its skills as deferred registrations, so each object is
 * built only when its registry fills. Every skill gets Properties with the category id, an integer
 * from 1 to 5 here, a GUI position and, except Electron Bomb, parent links carrying a float. Links
 * point at other skills through ids made by skillId, which must match the register names built
 * from ID's path. Calling init forces this class to load so that the static fields run their
 * registrations.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Meltdowner category and its skills: Electron Bomb, Radiation Intensify,
 * Scatter Bomb, Light Shield, Meltdowner, the Mine Ray variants, Ray Barrage,
 * Jet Engine and Electron Missile, plus the generic skills.
 */
public final class Meltdowner {

    /**
     * Static fields initialize in textual order, so ID must stay above every field that uses it or
     * calls skillId.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "meltdowner");

    /** Theme color. */
    public static final int COLOR = 0x507EFF84;

    public static final DeferredHolder<Category, Category> CATEGORY =
            AbilityRegistries.CATEGORIES.register(ID.getPath(), () -> new Category(COLOR, 1f));

    /**
     * skillId gives "bribevan:meltdowner/electron_bomb", the same name the skill is
     * registered under, so parent links can refer to it.
     */
    public static final ResourceLocation ELECTRON_BOMB_ID = skillId("electron_bomb");

    /**
     * The lambda defers building the skill until the register runs; the register name
     * "meltdowner/electron_bomb" is what ELECTRON_BOMB_ID resolves to.
     */
    public static final DeferredHolder<Skill, ElectronBombSkill> ELECTRON_BOMB =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/electron_bomb",
                    () -> new ElectronBombSkill(new Skill.Properties(ID, 1).guiPos(15, 45)));

    /**
     * MdDamage calls get() on this holder after every successful marked hit, so this skill must be
     * registered before any Meltdowner damage is dealt.
     */
    public static final DeferredHolder<Skill, RadIntensifySkill> RAD_INTENSIFY =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/rad_intensify",
                    () -> new RadIntensifySkill(new Skill.Properties(ID, 1)
                            .passive().parent(ELECTRON_BOMB_ID, 0.5f).guiPos(35, 75)));

    public static final DeferredHolder<Skill, ScatterBombSkill> SCATTER_BOMB =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/scatter_bomb",
                    () -> new ScatterBombSkill(new Skill.Properties(ID, 2)
                            .parent(ELECTRON_BOMB_ID, 0.8f).guiPos(70, 50)));

    public static final DeferredHolder<Skill, LightShieldSkill> LIGHT_SHIELD =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/light_shield",
                    () -> new LightShieldSkill(new Skill.Properties(ID, 2)
                            .parent(ELECTRON_BOMB_ID, 1f).guiPos(55, 15)));

    /**
     * The only skill with two links: a parent on scatter_bomb and a dependency on light_shield,
     * each written as a skillId path that must match a register name above.
     */
    public static final DeferredHolder<Skill, MeltdownerSkill> MELTDOWNER =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/meltdowner",
                    () -> new MeltdownerSkill(new Skill.Properties(ID, 3)
                            .parent(skillId("scatter_bomb"), 0.8f)
                            .dependency(skillId("light_shield"), 0.8f).guiPos(115, 40)));

    /**
     * One MineRaySkill class backs three holders; only the variant argument and the properties
     * tell them apart.
     */
    public static final DeferredHolder<Skill, MineRaySkill> MINE_RAY_BASIC =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/mine_ray_basic",
                    () -> new MineRaySkill(new Skill.Properties(ID, 3)
                            .parent(skillId("meltdowner"), 0.3f).guiPos(140, 70),
                            MineRayRules.Variant.BASIC));

    public static final DeferredHolder<Skill, RayBarrageSkill> RAY_BARRAGE =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/ray_barrage",
                    () -> new RayBarrageSkill(new Skill.Properties(ID, 4)
                            .parent(skillId("meltdowner"), 0.5f).guiPos(140, 10)));

    public static final DeferredHolder<Skill, JetEngineSkill> JET_ENGINE =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/jet_engine",
                    () -> new JetEngineSkill(new Skill.Properties(ID, 4)
                            .parent(skillId("meltdowner"), 1f).guiPos(170, 32)));

    /**
     * The Mine Ray variants form a chain, basic to expert to luck, each the parent of the next.
     */
    public static final DeferredHolder<Skill, MineRaySkill> MINE_RAY_EXPERT =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/mine_ray_expert",
                    () -> new MineRaySkill(new Skill.Properties(ID, 4)
                            .parent(skillId("mine_ray_basic"), 0.8f).guiPos(172, 70),
                            MineRayRules.Variant.EXPERT));

    public static final DeferredHolder<Skill, MineRaySkill> MINE_RAY_LUCK =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/mine_ray_luck",
                    () -> new MineRaySkill(new Skill.Properties(ID, 5)
                            .parent(skillId("mine_ray_expert"), 1f).guiPos(205, 82),
                            MineRayRules.Variant.LUCK));

    public static final DeferredHolder<Skill, ElectronMissileSkill> ELECTRON_MISSILE =
            AbilityRegistries.SKILLS.register(ID.getPath() + "/electron_missile",
                    () -> new ElectronMissileSkill(new Skill.Properties(ID, 5)
                            .parent(skillId("jet_engine"), 0.3f).guiPos(210, 35)));

    /** Generic skills registered for this category. */
    public static final Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> GENERICS =
            GenericSkill.registerFor(AbilityRegistries.SKILLS, ID);

    private Meltdowner() {
    }

    /**
     * Every parent and dependency link here is built with this helper, so its path argument must
     * equal the name after "meltdowner/" in the matching register call.
     */
    public static ResourceLocation skillId(String path) {
        // For example, "x" gives "bribevan:meltdowner/x".
        return ID.withPath(p -> p + "/" + path);
    }

    /** Forces class loading during mod construction. */
    public static void init() {
    }
}
