package com.bribevan.ability.common;

import com.bribevan.ability.Skill;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Permission checks between skills and the world: whether a skill may change
 * blocks at all ({@link #mayModifyWorld}), whether a player may build at a
 * position ({@link #mayBuildAt}), and whether a specific block may be broken
 * ({@link #mayBreakAt}).
 */
public final class BlockPermissions {

	private BlockPermissions() {}

	/**
	 * Whether this player's skill may reshape the world at all: allowed by
	 * the skill and by the vanilla mob-griefing gamerule.
	 */
	public static boolean mayModifyWorld(ServerPlayer player, Skill skill) {
		// The skill flag is checked before the gamerule. With mobGriefing off, no skill reshapes
		// the world, whatever the player's own permissions.
		return skill.canDestroyBlocks()
				&& player.serverLevel().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
	}

	/**
	 * Whether this player may modify the block at this position: in world
	 * bounds, allowed by {@code mayUseItemAt} and {@code mayInteract}, and not
	 * restricted for the player's game mode.
	 */
	public static boolean mayBuildAt(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		// mayUseItemAt gets an upward face and an empty stack, so only the position is judged, not
		// anything held.
		return level.isInWorldBounds(pos)
				&& player.mayUseItemAt(pos, Direction.UP, ItemStack.EMPTY)
				&& player.mayInteract(level, pos)
				&& !player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer());
	}

	/**
	 * Whether this player may break this block specifically: everything
	 * {@link #mayBuildAt} checks, plus a {@link BlockEvent.BreakEvent} that
	 * nobody cancels.
	 */
	public static boolean mayBreakAt(ServerPlayer player, BlockPos pos, BlockState state) {
		// The position checks run before the event, so listeners never see a break at a spot the
		// player may not build at.
		if (!mayBuildAt(player, pos)) {
			return false;
		}
		var event = new BlockEvent.BreakEvent(player.serverLevel(), pos, state, player);
		// The event only asks permission. Breaking stays with the caller, and any listener can
		// veto it.
		return !NeoForge.EVENT_BUS.post(event).isCanceled();
	}
}
