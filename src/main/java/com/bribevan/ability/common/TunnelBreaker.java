package com.bribevan.ability.common;

import com.bribevan.ability.Skill;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Breaks a tunnel of blocks along a ray, with a finite energy budget per line
 * that is spent on block hardness.
 */
public final class TunnelBreaker {

	private TunnelBreaker() {}

	/**
	 * Tuning for one skill: the tunnel radius, the energy shared across all
	 * lines, and the maximum steps per line; plus the chance a broken block
	 * drops its items, the chance to also break a random neighbor, and the
	 * break sound's chance and the last step that may still play it.
	 */
	public record Spec(double radius, double totalEnergy, int maxSteps,
			double dropProb, double neighborProb,
			double breakSoundProb, int breakSoundMaxStep) {

		public Spec(double radius, double totalEnergy, int maxSteps) {
			// Defaults: 5% drop chance, 5% neighbor chance, 10% sound chance, with sound only
			// before step 19.
			this(radius, totalEnergy, maxSteps, 0.05, 0.05, 0.1, 19);
		}
	}

	/**
	 * Breaks the tunnel from {@code origin} along {@code dir}: one line per
	 * start cell around the origin, each with its own share of the energy.
	 *
	 * @return total blocks broken — zero when the skill may not
	 *         {@link BlockPermissions#mayModifyWorld modify the world}.
	 */
	public static int breakTunnel(ServerPlayer player, Skill skill, Vec3 origin, Vec3 dir, Spec spec) {
		// Returning here touches no block and draws no random numbers.
		if (!BlockPermissions.mayModifyWorld(player, skill)) {
			return 0;
		}
		RandomSource random = player.getRandom();

		var spots = TunnelRules.lineStarts(
				new TunnelRules.Vec(origin.x, origin.y, origin.z), new TunnelRules.Vec(dir.x, dir.y, dir.z),
				spec.radius(), random::nextDouble);

		int broken = 0;
		for (TunnelRules.Cell spot : spots) {
			// Each line gets its own randomly drawn budget, so leftover energy never passes to
			// another line.
			TunnelRules.LineBudget budget = new TunnelRules.LineBudget(
					TunnelRules.lineEnergy(spec.totalEnergy(), spots.size(), random.nextDouble()));
			var line = TunnelRules.line(spot, new TunnelRules.Vec(dir.x, dir.y, dir.z), spec.maxSteps());
			// The loop starts at 1, so each line's first cell is never broken. It also ends once
			// the budget is exhausted.
			for (int i = 1; i < line.size() && !budget.exhausted(); ++i) {
				var cell = line.get(i);
				BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
				int cellBroken = breakAt(player, pos, i, budget, spec);
				// -1 ends only this line; the other lines still run.
				if (cellBroken < 0) {
					break; // the budget stopped this line
				}
				broken += cellBroken;
				if (random.nextDouble() < spec.neighborProb()) {
					BlockPos neighbor = pos.relative(Direction.getRandom(random));
					// Neighbors must lie at least one block ahead of the origin along dir. Side
					// breaks therefore never reach behind or level with the start.
					if (alongDir(neighbor, origin, dir) >= 1) {
						// The neighbor spends the same line budget and shares step i for the sound
						// limit.
						int near = breakAt(player, neighbor, i, budget, spec);
						if (near < 0) {
							break; // a stopped neighbor ends the line too
						}
						broken += near;
					}
				}
			}
		}
		return broken;
	}

	/** How far the block's center lies from {@code origin} along {@code dir}. */
	private static double alongDir(BlockPos pos, Vec3 origin, Vec3 dir) {
		return Vec3.atCenterOf(pos).subtract(origin).dot(dir.normalize());
	}

	/**
	 * Breaks one cell, spending {@code budget} on its hardness. Each drop
	 * falls with {@code dropProb}; the break sound plays only on early steps.
	 *
	 * @return 1 when broken, 0 when already air, -1 when the budget stops the
	 *         line there
	 */
	private static int breakAt(ServerPlayer player, BlockPos pos, int index, TunnelRules.LineBudget budget,
			Spec spec) {
		ServerLevel level = player.serverLevel();
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) {
			return 0;
		}
		double hardness = state.getDestroySpeed(level, pos);
		double remaining = budget.remaining();
		// allowed needs both enough budget for the effective hardness and permission to break.
		// tryBreak turns that into the outcome.
		boolean allowed = remaining >= TunnelRules.effectiveHardness(hardness)
				&& BlockPermissions.mayBreakAt(player, pos, state);
		if (budget.tryBreak(hardness, allowed) == TunnelRules.BreakOutcome.STOP) {
			return -1;
		}
		RandomSource random = player.getRandom();
		// Drops are rolled before the block becomes air, because getDrops reads the block entity
		// that setBlock removes.
		for (ItemStack drop : Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, ItemStack.EMPTY)) {
			if (random.nextDouble() < spec.dropProb()) {
				Block.popResource(level, pos, drop);
			}
		}
		// With the default of 19, only steps 1 to 18 can play the sound.
		if (index < spec.breakSoundMaxStep() && random.nextDouble() < spec.breakSoundProb()) {
			SoundType sound = state.getSoundType(level, pos, player);
			level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
					(sound.getVolume() + 1) / 2, sound.getPitch());
		}
		// Flag 3 updates neighbors and clients. setBlock yields no vanilla drops, so only the
		// rolled drops above appear.
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		return 1;
	}
}
