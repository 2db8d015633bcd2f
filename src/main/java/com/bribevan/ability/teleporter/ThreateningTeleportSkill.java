package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Threatening teleport — teleport the held item into the looked-at target.
 *
 * <p>Release fires a ray along the crosshair; the first entity hit takes damage. The item is
 * consumed — except in creative — and drops 0.2 block from the target on the shooter's side.
 *
 * <p>Needle-only mode blocks any other item — checked both on key-down and on release — and a
 * needle deals 1.5x damage.
 */
public class ThreateningTeleportSkill extends Skill {
	public static final String CHANNEL_EXECUTE = "execute";
	public static final String POS_KEY = "pos";

	public ThreateningTeleportSkill(Properties props) {
		super(props);
	}

	@Override
	public SkillContext createContext(ServerPlayer player) {
		return new ThreateningContext(player, this);
	}

	private static final class ThreateningContext extends SkillContext {
		private final float exp;

		ThreateningContext(ServerPlayer player, ThreateningTeleportSkill skill) {
			super(player, skill);
			// exp is read once per context. Exp gained by this hit does not change costs, range or
			// cooldown until the next use.
			this.exp = getSkillExp();
		}

		/**
		 * Ends the use at once when the hand is empty, or when needle-only mode refuses the held
		 * item (with a deny sound).
		 */
		@Override
		protected void onKeyDown() {
			var held = getPlayer().getItemInHand(InteractionHand.MAIN_HAND);
			if (held.isEmpty()) {
				terminate();
			} else if (blockedByNeedleOnly(held)) {
				getPlayer().playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
				terminate();
			}
		}

		private boolean blockedByNeedleOnly(net.minecraft.world.item.ItemStack held) {
			return AbilityData.get(getPlayer()).isNeedleOnly()
					&& !held.is(ModItems.NEEDLE.get());
		}

		/** Ends the use once the main hand is empty. */
		@Override
		protected void tick() {
			// Runs every tick, so emptying the main hand mid-hold ends the use.
			if (getPlayer().getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
				terminate();
			}
		}

		@Override
		protected void onKeyUp() {
			// terminate() runs whether or not fire() went through.
			fire();
			terminate();
		}

		/**
		 * Fires only when every gate holds — item present, not blocked by needle-only, the resources
		 * cover it, and the ray lands on a target that gets hurt. Any miss is a no-op with no charge.
		 */
		private void fire() {
			ServerPlayer player = getPlayer();
			var held = player.getItemInHand(InteractionHand.MAIN_HAND);
			float cp = ThreateningRules.cp(exp);
			float overload = ThreateningRules.overload(exp);
			// These checks repeat the key-down checks because the held stack can change before
			// release. Affordability is checked before the ray, so an unaffordable cast traces
			// nothing.
			if (held.isEmpty() || blockedByNeedleOnly(held) || !canConsume(overload, cp)) return;

			Vec3 eye = player.getEyePosition();
			Vec3 end = eye.add(player.getViewVector(1).scale(ThreateningRules.range(exp)));
			Entity target = ElectronBombSkill.traceRay(player, eye, end).entity();
			if (target == null) return;

			// Needles deal extra damage.
			boolean needle = held.is(ModItems.NEEDLE.get());
			TpDamage.Result result = TpDamage.attack(player, getSkill(),
					ModDamageTypes.THREATENING_TELEPORT, target, ThreateningRules.baseDamage(exp, needle));
			if (!result.hurt()) return; // immune / cancelled — no resources, no item
			// Charged only after the target actually took damage.
			consume(overload, cp);

			Vec3 drop = dropPoint(player, target);
			// In creative the stack is untouched and nothing drops. Exp, cooldown and the effect
			// still follow.
			if (!player.getAbilities().instabuild) {
				// The copy is taken before shrink, so the dropped entity keeps one item even when
				// the last one leaves the hand.
				net.minecraft.world.item.ItemStack one = held.copyWithCount(1);
				held.shrink(1);
				ItemEntity entity = new ItemEntity(player.serverLevel(), drop.x, drop.y, drop.z, one);
				entity.setDefaultPickUpDelay();
				player.serverLevel().addFreshEntity(entity);
			}

			addSkillExp(ThreateningRules.EXP_HIT);
			setCooldown(ThreateningRules.cooldownTicks(exp));
			// Effect payload: a compound under POS_KEY holding the drop point as doubles x, y, z.
			CompoundTag data = new CompoundTag();
			CompoundTag pos = new CompoundTag();
			pos.putDouble("x", drop.x);
			pos.putDouble("y", drop.y);
			pos.putDouble("z", drop.z);
			data.put(POS_KEY, pos);
			sendEffect(CHANNEL_EXECUTE, data);
		}

		/**
		 * Target's feet moved horizontally toward the shooter by {@link ThreateningRules#DROP_OFFSET};
		 * the feet themselves when the shooter stands straight above or below.
		 */
		private static Vec3 dropPoint(ServerPlayer player, Entity target) {
			Vec3 feet = target.position();
			Vec3 toShooter = new Vec3(player.getX() - feet.x, 0, player.getZ() - feet.z);
			// A squared threshold of 1e-6 means the shooter is within 0.001 block horizontally,
			// where normalize has no usable direction.
			if (toShooter.lengthSqr() < 1.0E-6) return feet;
			return feet.add(toShooter.normalize().scale(ThreateningRules.DROP_OFFSET));
		}
	}
}
