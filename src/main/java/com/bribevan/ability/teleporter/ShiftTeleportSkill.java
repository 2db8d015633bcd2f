package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shift teleport: the block held in the main hand is teleported along the look, hurting every
 * living thing on the line, and lands in the last free cell before a wall or at the end of the
 * range; where the world may not be changed it drops as an item instead.
 */
public class ShiftTeleportSkill extends Skill {

	public static final String CHANNEL_EXECUTE = "execute";

	/** Where the block would land: the target cell and its centre. */
	public record Aim(Vec3 center, BlockPos target) {}

	public ShiftTeleportSkill(Skill.Properties props) {
		super(props);
	}

	@Override
	public SkillContext createContext(ServerPlayer player) {
		return new ShiftContext(player, this);
	}

	/** Only block items can be shifted. */
	public static boolean isValidBlock(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof BlockItem;
	}

	/** The cell before the first block on the look within {@code range}, or the cell at its end. */
	public static Aim aim(Player player, ItemStack stack, double range) {
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1F).scale(range));
		BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		BlockPos target = hit.getType() == HitResult.Type.BLOCK
				? hit.getBlockPos().relative(hit.getDirection())
				: BlockPos.containing(end);
		return new Aim(Vec3.atCenterOf(target), target);
	}

	/** Living targets whose boxes the segment crosses, nearest first; the player is left out. */
	public static List<LivingEntity> lineTargets(Player player, Vec3 from, Vec3 to) {
		return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.0),
				e -> e != player && SkillTargets.isTargetable(e)
						&& e.getBoundingBox().inflate(0.3).clip(from, to).isPresent())
				.stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(from))).toList();
	}

	private static final class ShiftContext extends SkillContext {

		ShiftContext(ServerPlayer player, ShiftTeleportSkill skill) {
			super(player, skill);
		}

		@Override
		protected void onKeyUp() {
			execute();
			terminate();
		}

		private void execute() {
			ServerPlayer player = getPlayer();
			ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
			if (!isValidBlock(held)) {
				return;
			}
			float exp = getSkillExp();
			if (!consume(ShiftTeleportRules.overload(exp), ShiftTeleportRules.cp(exp))) {
				return;
			}
			ServerLevel level = player.serverLevel();
			Aim aim = aim(player, held, ShiftTeleportRules.range(exp));
			int hurt = 0;
			for (LivingEntity target : lineTargets(player, player.getEyePosition(), aim.center())) {
				if (TpDamage.attack(player, getSkill(), ModDamageTypes.SHIFT_TELEPORT, target,
						ShiftTeleportRules.damage(exp)).hurt()) {
					hurt++;
				}
			}
			BlockItem item = (BlockItem) held.getItem();
			BlockPos target = aim.target();
			boolean placed = BlockPermissions.mayModifyWorld(player, getSkill())
					&& BlockPermissions.mayBuildAt(player, target)
					&& level.getBlockState(target).canBeReplaced();
			if (placed) {
				level.setBlockAndUpdate(target, item.getBlock().defaultBlockState());
			} else {
				level.addFreshEntity(new ItemEntity(level, aim.center().x, aim.center().y, aim.center().z,
						held.copyWithCount(1)));
			}
			if (!player.isCreative()) {
				held.shrink(1);
			}
			setCooldown(ShiftTeleportRules.cooldown(exp));
			addSkillExp(ShiftTeleportRules.expGain(placed, hurt));
			level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.TP_SHIFT.get(),
					SoundSource.PLAYERS, 0.5F, 1.0F);
			CompoundTag data = new CompoundTag();
			MagMovementSkill.writeVec(data, "from", player.getEyePosition());
			MagMovementSkill.writeVec(data, "to", aim.center());
			sendEffect(CHANNEL_EXECUTE, data);
		}
	}
}
