package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModParticles;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * The shared verdict of every crit-possible teleporter attack: one place rolls the crit, confirms
 * a hit, and pays the spoils.
 */
public final class TpDamage {
	/** Whether players may be attacked. */
	public static final boolean ATTACK_PLAYER = true;

	public static final String CRIT_MESSAGE_KEY = "bribevan.teleporter.crit";

	private TpDamage() {}

	/** The verdict: did it land, and which tier — -1 when no critical landed. */
	public record Result(boolean hurt, int tier) {
		/**
		 * A tier of -1 equals SpaceCriticals.NONE, so critical() is false and multiplier() is 1.
		 */
		public static final Result MISSED = new Result(false, -1);

		public boolean critical() {
			return tier != SpaceCriticals.NONE;
		}

		public float multiplier() {
			return SpaceCriticals.rate(tier);
		}
	}

	/**
	 * Attack without skipping armor stands or clearing invulnerability.
	 */
	public static Result attack(ServerPlayer player, Skill skill, ResourceKey<DamageType> type,
			Entity target, float damage) {
		return attack(player, skill, type, target, damage, false, false);
	}

	public static Result attack(ServerPlayer player, Skill skill, ResourceKey<DamageType> type,
			Entity target, float damage, boolean skipArmorStands, boolean ignoreInvulnerability) {
		RandomSource random = player.serverLevel().getRandom();
		return attack(player, skill, type, target, damage, skipArmorStands, ignoreInvulnerability, random);
	}

	/**
	 * @param skipArmorStands refuse armor stands as targets
	 * @param ignoreInvulnerability clear the target's invulnerability ticks before hurting it
	 */
	public static Result attack(ServerPlayer player, Skill skill, ResourceKey<DamageType> type,
			Entity target, float damage, boolean skipArmorStands, boolean ignoreInvulnerability, RandomSource random) {
		// The gate runs before the roll, so refused targets consume no random draws.
		if (!mayAttack(player, target, skipArmorStands)) return Result.MISSED;

		CritPassiveSkill dimFolding = Teleporter.DIM_FOLDING.get();
		CritPassiveSkill spaceFluct = Teleporter.SPACE_FLUCT.get();
		// The tier is rolled before the hit lands. If hurt fails, the tier is dropped and no crit
		// exp is granted.
		int tier = SpaceCriticals.roll(random,
				dimFolding.critExp(player), spaceFluct.critExp(player));
		// Zeroed before hurt so earlier invulnerability ticks cannot swallow this hit.
		if (ignoreInvulnerability) target.invulnerableTime = 0;
		// The critical rate and the skill's damage scale both multiply the base damage.
		float finalDamage = damage * SpaceCriticals.rate(tier) * skill.getDamageScale();
		boolean hurt = target.hurt(ModDamageTypes.source(player, type), finalDamage);
		if (!hurt) return Result.MISSED;

		// Exp, message and particles are granted only for a critical that actually dealt damage.
		if (tier != SpaceCriticals.NONE) confirmCritical(player, target, tier, dimFolding, spaceFluct);
		return new Result(true, tier);
	}

	/**
	 * The shared gate: never self, never the dead, never the player's own pets, no armor stands when
	 * skipped.
	 */
	public static boolean mayAttack(ServerPlayer player, Entity target, boolean skipArmorStands) {
		if (target == player || !target.isAlive()) return false;
		// An owner UUID that differs from the player's, or is null, does not block the attack.
		if (target instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID())) return false;
		if (skipArmorStands && target instanceof ArmorStand) return false;
		return SkillTargets.mayHarm(player, target, ATTACK_PLAYER);
	}

	private static void confirmCritical(ServerPlayer player, Entity target, int tier,
			CritPassiveSkill dimFolding, CritPassiveSkill spaceFluct) {
		grantPassiveExp(player, dimFolding, SpaceCriticals.dimFoldingExpGain(tier));
		grantPassiveExp(player, spaceFluct, SpaceCriticals.SPACE_FLUCT_EXP_GAIN);
		player.displayClientMessage(Component.translatable(CRIT_MESSAGE_KEY,
				SpaceCriticals.formatRate(tier)), true);
		spawnFormulas(player.serverLevel(), target);
	}

	/** Adds exp to the passive only when the player has learned it. */
	static void grantPassiveExp(ServerPlayer player, CritPassiveSkill passive, float gain) {
		AbilityData data = AbilityData.get(player);
		if (data.isLearned(passive.getId())) {
			// The gain is scaled by the passive's exp speed. Example: a tier 2 critical adds 0.015
			// * speed to dim folding.
			data.addSkillExp(passive.getId(), gain * passive.getExpIncrSpeed());
		}
	}

	private static void spawnFormulas(ServerLevel level, Entity target) {
		RandomSource random = level.getRandom();
		// Spawns 5 to 7 formulas.
		int count = 5 + random.nextInt(3);
		for (int i = 0; i < count; i++) {
			float angle = random.nextFloat() * Mth.TWO_PI;
			// A ring at 0.5 to 0.7 of the target's width, at a random height within its box.
			double radius = target.getBbWidth() * Mth.nextDouble(random, 0.5, 0.7);
			double x = target.getX() + Mth.cos(angle) * radius;
			double y = target.getY() + random.nextDouble() * target.getBbHeight();
			double z = target.getZ() + Mth.sin(angle) * radius;
			// With count 0, sendParticles uses the three offsets as a motion direction scaled by
			// the final 1.0, so each formula drifts slightly.
			level.sendParticles(ModParticles.FORMULA.get(), x, y, z, 0,
					random.nextGaussian() * 0.03, random.nextGaussian() * 0.03, random.nextGaussian() * 0.03, 1.0);
		}
	}
}
