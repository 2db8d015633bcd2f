package com.bribevan.antenna;

import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessNetwork;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Imag Antenna block entity: holds the energy that pays for phase liquid
 * transfers (1000 energy storage, 50 per tick in, 1 energy per 10 mB,
 * fractions carried over as credit). Transfers themselves are resolved on
 * server ticks by {@link ImagAntennaNetwork}.
 */
public class ImagAntennaBlockEntity extends BlockEntity {
	/** Phase liquid moved out of / into one antenna per tick. */
	public static final int MAX_PER_TICK = 100;
	/** Maximum distance (blocks) to a partner for fluid exchange. */
	public static final int RANGE = 32;
	/** Millibuckets of phase liquid per unit of energy. */
	public static final int MB_PER_IF = 10;

	/** Energy buffer that pays for transfers. */
	public static final int ENERGY_CAPACITY = 1000;
	public static final int ENERGY_MAX_RECEIVE = 50;

	/**
	 * Receive-only buffer; setChanged is passed as its change callback.
	 */
	private final ModEnergyStorage energy = ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

	/** Leftover already-paid fluid carried over (0..MB_PER_IF - 1). */
	private int credit;

	public ImagAntennaBlockEntity(BlockPos pos, BlockState state) {
		super(ImagAntennaRegistry.BLOCK_ENTITY.get(), pos, state);
	}

	public ModEnergyStorage getEnergy() {
		return this.energy;
	}

	public int getCredit() {
		return this.credit;
	}

	/**
	 * Mode and channel live in the block state, not in this entity's saved data.
	 */
	public AntennaMode getMode() {
		return this.getBlockState().getValue(ImagAntennaBlock.MODE);
	}

	public int getChannel() {
		return this.getBlockState().getValue(ImagAntennaBlock.CHANNEL);
	}

	/** Maximum phase liquid (mB) this antenna can pay for: energy + carried-over credit. */
	int affordable() {
		// Computed in long and clamped to Integer.MAX_VALUE. At full charge this is 1000 * 10 + 9
		// = 10009 mB.
		return (int) Math.min(Integer.MAX_VALUE, (long) this.energy.getEnergyStored() * MB_PER_IF + this.credit);
	}

	/** Pay for a transfer: credit first, then whole energy units. Only ever called with mb <= affordable(). */
	void pay(int mb) {
		// Keeps credit within 0..MB_PER_IF - 1. Example: credit 3 and mb 25 give rest 22, cost
		// ceil(22 / 10) = 3 energy, and new credit 30 - 22 = 8.
		if (mb <= this.credit) {
			this.credit -= mb;
		} else {
			int rest = mb - this.credit;
			int cost = (rest + MB_PER_IF - 1) / MB_PER_IF;
			this.energy.consumeEnergy(cost, false);
			this.credit = cost * MB_PER_IF - rest;
		}
		this.setChanged();
	}

	/** Fluid IO of the block the antenna stands on, if any. */
	@Nullable
	IFluidHandler supportHandler() {
		if (this.level == null) {
			return null;
		}
		BlockPos support = ImagAntennaBlock.supportPos(this.worldPosition, this.getBlockState());
		// A support in an unloaded chunk yields no handler, so the antenna sits out the tick.
		if (!this.level.isLoaded(support)) {
			return null;
		}
		// The support sits behind FACING, so the side of it that touches the antenna is FACING
		// itself.
		Direction face = this.getBlockState().getValue(ImagAntennaBlock.FACING);
		return this.level.getCapability(Capabilities.FluidHandler.BLOCK, support, face);
	}

	/** Id of the network this antenna belongs to (its node's matrix, else the node's own position). */
	@Nullable
	public static BlockPos networkKey(WirelessData data, BlockPos antenna) {
		BlockPos node = data.nodeOfUser(antenna);
		if (node == null) {
			return null;
		}
		WirelessNetwork net = data.networkOfNode(node);
		// Antennas under one matrix share a key; a node without a network forms a key of its own.
		return net != null ? net.getMatrix() : node;
	}

	/** Mode, channel and link status line for HUD messages. */
	public static Component statusLine(Level level,
																  BlockPos pos, BlockState state) {
		AntennaMode mode = state.getValue(ImagAntennaBlock.MODE);
		int channel = state.getValue(ImagAntennaBlock.CHANNEL);
		Component link;
		// Link details need the server's wireless data; on the client the link part is empty.
		if (level instanceof ServerLevel server) {
			WirelessData data = WirelessData.get(server);
			BlockPos node = data.nodeOfUser(pos);
			if (node == null) {
				link = Component.translatable(
						"message.bribevan.imag_antenna.unlinked");
			} else {
				// Falls back to the node's coordinates when its chunk is unloaded or its block
				// entity is not a NodeBlockEntity.
				String nodeName = server.isLoaded(node)
						&& server.getBlockEntity(node) instanceof NodeBlockEntity be
						? be.getNodeName() : node.toShortString();
				WirelessNetwork network = data.networkOfNode(node);
				link = network == null
						? Component.translatable(
								"message.bribevan.imag_antenna.node_only", nodeName)
						: Component.translatable(
								"message.bribevan.imag_antenna.network", network.getSsid(), nodeName);
			}
		} else {
			link = Component.empty();
		}
		return Component.translatable(
				"message.bribevan.imag_antenna.status",
				Component.translatable(mode.translationKey()),
				channel, ImagAntennaBlock.channelName(channel),
				link);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (this.level instanceof ServerLevel server) {
			// Registration is server-side only and is undone in setRemoved.
			ImagAntennaNetwork.add(server, this.worldPosition);
		}
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		if (this.level instanceof ServerLevel server) {
			ImagAntennaNetwork.remove(server, this.worldPosition);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		this.energy.save(tag, "Energy", registries);
		tag.putInt("Credit", this.credit);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		this.energy.load(tag, "Energy", registries);
		// Clamped to 0..MB_PER_IF - 1, so a stored value outside that range can neither hand out
		// unpaid fluid nor go negative.
		this.credit = Math.max(0, Math.min(MB_PER_IF - 1, tag.getInt("Credit")));
	}
}
