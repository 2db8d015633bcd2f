/*
 * Registers the teleporter category and its skill tree as deferred holders, each skill built from
 * properties that give its level, GUI position and weighted parent or dependency links to other
 * skills' ids. Ids come from skillId, and the id constants feed later skills' links. The holders,
 * and the generic skills from GenericSkill.registerFor, register when the class loads, which init
 * triggers.
 */
package com.bribevan.ability.teleporter;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Teleporter category and its skill tree.
 *
 * <p>Registry-key strings are stable across renames; display names live in translations.
 */
public final class Teleporter {
	/**
	 * The path "teleporter" is the category's registry name and the prefix of every skill registry
	 * name below.
	 */
	public static final ResourceLocation ID =
			ResourceLocation.fromNamespaceAndPath("bribevan", "teleporter");

	public static final int COLOR = 0x91A4A4A4;

	/**
	 * The supplier builds the Category only when the registry calls it, with COLOR and a scale of
	 * 1.0.
	 */
	public static final DeferredHolder<Category, Category> CATEGORY = AbilityRegistries.CATEGORIES
			.register(ID.getPath(), () -> new Category(COLOR, 1.0F));

	// Root skills and upgrades.

	/** Threatening teleport — the root skill of the tree. */
	public static final ResourceLocation THREATENING_TELEPORT_ID = skillId("threatening_teleport");
	/**
	 * The registry name is spelled out rather than taken from THREATENING_TELEPORT_ID, so the two
	 * strings must be renamed together or the links that point at the id stop matching.
	 */
	public static final DeferredHolder<Skill, ThreateningTeleportSkill> THREATENING_TELEPORT =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/threatening_teleport",
					() -> new ThreateningTeleportSkill(new Skill.Properties(ID, 1)
							.guiPos(14, 42)));

	/** Dim-folding theorem — passive critical skill. */
	public static final ResourceLocation DIM_FOLDING_ID = skillId("dim_folding_theorem");
	/**
	 * A passive; TpDamage reads its exp for the tier 0 critical chance, so removing it changes
	 * every teleporter crit.
	 */
	public static final DeferredHolder<Skill, CritPassiveSkill> DIM_FOLDING =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/dim_folding_theorem",
					() -> new CritPassiveSkill(new Skill.Properties(ID, 1).passive()
							.parent(THREATENING_TELEPORT_ID, 0.2F)
							.guiPos(50, 75)));

	/** Penetrate teleport. */
	public static final ResourceLocation PENETRATE_TELEPORT_ID = skillId("penetrate_teleport");
	/**
	 * Level 2, linked to the root skill with weight 0.5; its id constant is reused by flesh
	 * ripping and location teleport.
	 */
	public static final DeferredHolder<Skill, PenetrateTeleportSkill> PENETRATE_TELEPORT =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/penetrate_teleport",
					() -> new PenetrateTeleportSkill(new Skill.Properties(ID, 2)
							.parent(THREATENING_TELEPORT_ID, 0.5F)
							.guiPos(60, 46)));

	/** Mark teleport. */
	public static final DeferredHolder<Skill, MarkTeleportSkill> MARK_TELEPORT =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/mark_teleport",
					() -> new MarkTeleportSkill(new Skill.Properties(ID, 2)
							.parent(THREATENING_TELEPORT_ID, 0.4F)
							.guiPos(70, 16)));

	/** Flesh ripping. */
	public static final DeferredHolder<Skill, FleshRippingSkill> FLESH_RIPPING =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/flesh_ripping",
					() -> new FleshRippingSkill(new Skill.Properties(ID, 3)
							.parent(skillId("mark_teleport"), 0.5F)
							.dependency(PENETRATE_TELEPORT_ID, 0.5F)
							.guiPos(130, 12)));

	/** Location teleport. */
	public static final ResourceLocation LOCATION_TELEPORT_ID = skillId("location_teleport");
	/**
	 * Links both branches: penetrate as parent and mark teleport as dependency; mark teleport has
	 * no id constant, so skillId builds the same id inline.
	 */
	public static final DeferredHolder<Skill, LocationTeleportSkill> LOCATION_TELEPORT =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/location_teleport",
					() -> new LocationTeleportSkill(new Skill.Properties(ID, 3)
							.parent(PENETRATE_TELEPORT_ID, 0.8F)
							.dependency(skillId("mark_teleport"), 0.8F)
							.guiPos(118, 50)));

	/** Shift teleport. */
	public static final ResourceLocation SHIFT_TP_ID = skillId("shift_tp");
	public static final DeferredHolder<Skill, ShiftTeleportSkill> SHIFT_TP =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/shift_tp",
					() -> new ShiftTeleportSkill(new Skill.Properties(ID, 4)
							.parent(LOCATION_TELEPORT_ID, 0.5F)
							.guiPos(175, 47)));

	/** Space fluctuation — passive critical skill. */
	public static final ResourceLocation SPACE_FLUCT_ID = skillId("space_fluct");
	/**
	 * TpDamage reads this passive's exp for all three critical tiers; its parent link has weight
	 * 0.0, unlike the other links.
	 */
	public static final DeferredHolder<Skill, CritPassiveSkill> SPACE_FLUCT =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/space_fluct",
					() -> new CritPassiveSkill(new Skill.Properties(ID, 4).passive()
							.parent(SHIFT_TP_ID, 0.0F)
							.guiPos(160, 80)));

	/** Flashing. */
	public static final DeferredHolder<Skill, FlashingSkill> FLASHING =
			AbilityRegistries.SKILLS.register(ID.getPath() + "/flashing",
					() -> new FlashingSkill(new Skill.Properties(ID, 5)
							.parent(SHIFT_TP_ID, 0.8F)
							.guiPos(220, 20)));

	/** Generic skills registered for this category, see {@link GenericSkill}. */
	public static final Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> GENERICS =
			GenericSkill.registerFor(AbilityRegistries.SKILLS, ID);

	private Teleporter() {}

	/**
	 * Keeps ID's namespace and appends the name, so skillId("shift_tp") gives
	 * bribevan:teleporter/shift_tp.
	 */
	public static ResourceLocation skillId(String name) {
		// withPath returns a new location and leaves ID untouched, so each call yields a separate
		// id.
		return ID.withPath(p -> p + "/" + name);
	}

	/** Forces class loading so the holders register. */
	public static void init() {}
}
