package com.bribevan.antenna;

import com.bribevan.registry.ModFluids;
import com.bribevan.wireless.WirelessData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Networks of Imag Antennas. Every server level tick, antennas on the same
 * network and colour channel move up to 100 mB each of phase liquid between
 * their supports (within 32 blocks), governed by each antenna's {@link AntennaMode}.
 *
 * Antennas are tracked by position; antennas in unloaded chunks are skipped,
 * and positions are dropped when no antenna block entity is found there.
 */
@EventBusSubscriber(modid = "bribevan")
public final class ImagAntennaNetwork {
	/**
	 * Keyed by dimension and cleared when the server stops, so positions do not carry into another
	 * world. LinkedHashSet keeps registration order.
	 */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> ANTENNAS = new HashMap<>();

	private ImagAntennaNetwork() {
	}

	static void add(ServerLevel level, BlockPos pos) {
		// Stored immutable, since the caller's position may be mutable.
		ANTENNAS.computeIfAbsent(level.dimension(), k -> new LinkedHashSet<>()).add(pos.immutable());
	}

	static void remove(ServerLevel level, BlockPos pos) {
		Set<BlockPos> set = ANTENNAS.get(level.dimension());
		if (set != null) {
			set.remove(pos);
		}
	}

	/** Registered antennas in a level (includes any not yet pruned). */
	public static int count(ServerLevel level) {
		Set<BlockPos> set = ANTENNAS.get(level.dimension());
		return set == null ? 0 : set.size();
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (event.getLevel() instanceof ServerLevel level) {
			tick(level);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ANTENNAS.clear();
	}

	private record Group(BlockPos network, int channel) {
	}

	/** One antenna as seen by the group computation, with its remaining transfer budget this tick. */
	private static final class Member {
		final ImagAntennaBlockEntity be;
		final AntennaMode mode;
		final IFluidHandler handler;
		int outLeft = ImagAntennaBlockEntity.MAX_PER_TICK;
		int inLeft = ImagAntennaBlockEntity.MAX_PER_TICK;

		Member(ImagAntennaBlockEntity be, IFluidHandler handler) {
			this.be = be;
			this.mode = be.getMode();
			this.handler = handler;
		}
	}

	/** Runs all antenna transfers in one level. */
	public static void tick(ServerLevel level) {
		Set<BlockPos> set = ANTENNAS.get(level.dimension());
		if (set == null || set.isEmpty()) {
			return;
		}
		WirelessData data = WirelessData.get(level);

		Map<Group, List<Member>> groups = new LinkedHashMap<>();
		// Iterates over a copy because stale positions are removed from the set inside the loop.
		for (BlockPos pos : new ArrayList<>(set)) {
			// Unloaded antennas stay registered and are only skipped.
			if (!level.isLoaded(pos)) {
				continue;
			}
			if (!(level.getBlockEntity(pos) instanceof ImagAntennaBlockEntity be)) {
				// No longer an antenna here: drop it.
				set.remove(pos);
				continue;
			}
			BlockPos network = ImagAntennaBlockEntity.networkKey(data, pos);
			// Antennas not linked to a node take no part.
			if (network == null) {
				continue;
			}
			IFluidHandler handler = be.supportHandler();
			if (handler == null) {
				continue;
			}
			// Antennas trade only with those sharing both network key and channel.
			groups.computeIfAbsent(new Group(network, be.getChannel()), g -> new ArrayList<>())
					.add(new Member(be, handler));
		}

		for (List<Member> members : groups.values()) {
			// A lone antenna has no partner.
			if (members.size() < 2) {
				continue;
			}
			tickGroup(level.random, members);
		}
	}

	/**
	 * Receivers first draw from storages and senders, paying themselves; then
	 * senders push into storages and receivers, paying themselves.
	 */
	private static void tickGroup(RandomSource random, List<Member> members) {
		// Shuffled so no antenna gets a fixed priority from its list position.
		Util.shuffle(members, random);
		List<Member> senders = new ArrayList<>();
		List<Member> receivers = new ArrayList<>();
		List<Member> storages = new ArrayList<>();
		for (Member m : members) {
			switch (m.mode) {
				case SEND -> senders.add(m);
				case RECEIVE -> receivers.add(m);
				case STORAGE -> storages.add(m);
			}
		}
		// Receivers pull first and pay for it; in the second phase, senders pay. So
		// storage-to-receiver is paid by the receiver and sender-to-storage by the sender, and a
		// storage never pays. Storages never trade with each other.
		for (Member r : receivers) {
			for (Member st : storages) {
				move(st, r, r);
			}
			for (Member s : senders) {
				move(s, r, r);
			}
		}
		// Budgets left over from the pull phase carry over. Each member moves at most MAX_PER_TICK
		// out and MAX_PER_TICK in per tick, across all partners.
		for (Member s : senders) {
			for (Member st : storages) {
				move(s, st, s);
			}
			for (Member r : receivers) {
				move(s, r, s);
			}
		}
	}

	private static boolean inRange(Member a, Member b) {
		long r = ImagAntennaBlockEntity.RANGE;
		// Squared distance is compared in long; within 32 blocks means a squared distance of at
		// most 1024.
		return a.be.getBlockPos().distSqr(b.be.getBlockPos()) <= r * r;
	}

	/**
	 * Moves up to min(from, to budgets, payer affordable) mB from one antenna's
	 * support to another's, skipping shared handlers and partners out of range.
	 * The payer finances whatever is actually moved.
	 */
	private static void move(Member from, Member to, Member payer) {
		// Two antennas resolving to the same handler object would move fluid into itself.
		if (from.handler == to.handler || !inRange(from, to)) {
			return;
		}
		// Capped by what the payer can afford, so pay never receives more than affordable.
		int max = Math.min(Math.min(from.outLeft, to.inLeft), payer.be.affordable());
		if (max <= 0) {
			return;
		}
		// Only the amount actually moved uses up budgets and is paid for.
		int moved = transfer(from.handler, to.handler, max);
		if (moved > 0) {
			from.outLeft -= moved;
			to.inLeft -= moved;
			payer.be.pay(moved);
		}
	}

	/** Moves up to max mB of phase liquid; returns the amount actually moved. */
	public static int transfer(IFluidHandler from, IFluidHandler to, int max) {
		if (max <= 0) {
			return 0;
		}
		// Simulated first, so nothing leaves the source until the destination is known to accept
		// it.
		FluidStack offered = from.drain(new FluidStack(ModFluids.PHASE_LIQUID.get(), max),
				IFluidHandler.FluidAction.SIMULATE);
		// Anything that is not phase liquid is refused.
		if (offered.isEmpty() || !ImagAntennaBlock.isPhase(offered)) {
			return 0;
		}
		int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
		if (accepted <= 0) {
			return 0;
		}
		// Drains only what the destination accepted in simulation.
		FluidStack drained = from.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
		if (drained.isEmpty()) {
			return 0;
		}
		int filled = to.fill(drained, IFluidHandler.FluidAction.EXECUTE);
		if (filled < drained.getAmount()) {
			// Destination took less than simulated: return the remainder.
			from.fill(drained.copyWithAmount(drained.getAmount() - filled), IFluidHandler.FluidAction.EXECUTE);
		}
		// Only what the destination really took is counted and paid for.
		return filled;
	}
}
