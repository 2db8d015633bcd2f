/*
 * Imag Antenna block: it attaches to one face of a support block and keeps its facing, transfer
 * mode and channel as block-state properties. Placement takes the facing from the clicked face and
 * picks a starting mode from what the support is. canSurvive and updateShape remove the antenna
 * once its support is gone. Right-clicking with an empty hand cycles the mode, and a dye sets the
 * channel; both rewrite the state and show the status line built by ImagAntennaBlockEntity. The
 * outline shape for each facing is built once, by rotating the boxes of the upward model.
 */
package com.bribevan.antenna;

import com.mojang.serialization.MapCodec;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.imagcontainer.ImagContainerBlock;
import com.bribevan.imagcontainer.LargeImagContainerBlock;
import com.bribevan.registry.ModFluids;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Imag Antenna: attaches to the face of a supporting block and moves phase
 * liquid between its support and those of other antennas on the same network
 * and channel - see {@link ImagAntennaNetwork}. Right-click with an empty hand
 * cycles its {@link AntennaMode}; right-click with a dye sets its channel.
 */
public class ImagAntennaBlock extends BaseEntityBlock {
	public static final MapCodec<ImagAntennaBlock> CODEC = simpleCodec(ImagAntennaBlock::new);

	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	/**
	 * The state values are the lowercase names from AntennaMode.getSerializedName, such as "send"
	 * and "storage".
	 */
	public static final EnumProperty<AntennaMode> MODE = EnumProperty.create("mode", AntennaMode.class);
	/** Dye colour id (0-15) of the channel; 0 = white. */
	public static final IntegerProperty CHANNEL = IntegerProperty.create("channel", 0, 15);

	// Base plate, middle pedestal, narrow tip, pointing UP; rotated per facing by point().
	private static final double[][] UP_BOXES = {
			{4.0, 0.0, 4.0, 12.0, 1.0, 12.0},
			{5.0, 1.0, 5.0, 11.0, 3.0, 11.0},
			{6.5, 3.0, 7.0, 9.5, 15.0, 9.0},
	};
	/**
	 * Filled once for all six directions by the static block below, so getShape is only a map
	 * lookup.
	 */
	private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

	static {
		for (Direction dir : Direction.values()) {
			// Starts empty and takes the union of the three rotated boxes, giving one combined
			// shape per facing.
			VoxelShape shape = Shapes.empty();
			for (double[] b : UP_BOXES) {
				shape = Shapes.or(shape, rotated(b, dir));
			}
			SHAPES.put(dir, shape);
		}
	}

	public ImagAntennaBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// These defaults only stand until placement, which replaces FACING and MODE with values
		// taken from the placement context.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(FACING, Direction.UP)
				.setValue(MODE, AntennaMode.SEND)
				.setValue(CHANNEL, 0));
	}

	/**
	 * Rotates both corners, then takes the per-axis min and max, because a rotation can swap which
	 * corner is lower. For DOWN the plate's y range 0..1 maps to 16 and 15, so the box becomes
	 * 15..16.
	 */
	private static VoxelShape rotated(double[] b, Direction dir) {
		double[] a = point(b[0], b[1], b[2], dir);
		double[] c = point(b[3], b[4], b[5], dir);
		return Block.box(Math.min(a[0], c[0]), Math.min(a[1], c[1]), Math.min(a[2], c[2]),
				Math.max(a[0], c[0]), Math.max(a[1], c[1]), Math.max(a[2], c[2]));
	}

	// Rotates a model coordinate from the UP orientation into the given facing.
	private static double[] point(double x, double y, double z, Direction dir) {
		// Moves the point so the block centre (8,8,8) is the origin, letting the rotations below
		// turn about the centre.
		double px = x - 8.0;
		double py = y - 8.0;
		double pz = z - 8.0;
		if (dir == Direction.UP) {
			return new double[] {x, y, z};
		}
		if (dir == Direction.DOWN) {
			// A half turn about the x axis: y and z flip around the centre, so the tip at y=15
			// ends at y=1.
			return new double[] {8.0 + px, 8.0 - py, 8.0 - pz};
		}
		// Turns the UP model to face NORTH first: the tip at y=15 (py=7) gives rz=-7, so z=1.
		double rx = px;
		double ry = pz;
		double rz = -py;
		int turns = switch (dir) {
			case EAST -> 1;
			case SOUTH -> 2;
			case WEST -> 3;
			default -> 0;
		};
		// Each pass is a quarter turn about the vertical axis, from NORTH toward EAST. For EAST
		// the NORTH tip (rx=0, rz=-7) becomes rx=7, rz=0, so x=15.
		for (int i = 0; i < turns; i++) {
			double t = rx;
			rx = -rz;
			rz = t;
		}
		return new double[] {8.0 + rx, 8.0 + ry, 8.0 + rz};
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, MODE, CHANNEL);
	}

	/** Position of the block the antenna stands on: behind its FACING. */
	public static BlockPos supportPos(BlockPos pos, BlockState state) {
		return pos.relative(state.getValue(FACING).getOpposite());
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The antenna faces away from the clicked face, so its support is the block that was
		// clicked.
		BlockState state = this.defaultBlockState().setValue(FACING, context.getClickedFace());
		if (!this.canSurvive(state, context.getLevel(), context.getClickedPos())) {
			// Returning null cancels the placement when the support could not hold the antenna.
			return null;
		}
		// Default mode follows what the antenna is placed on.
		BlockPos support = supportPos(context.getClickedPos(), state);
		return state.setValue(MODE, defaultModeFor(context.getLevel(), support, context.getClickedFace()));
	}

	/**
	 * The default mode for an antenna standing on support: Imag Containers
	 * (and Large Containers) default to STORAGE; a fluid handler that refuses
	 * phase liquid defaults to SEND; anything else to RECEIVE.
	 */
	public static AntennaMode defaultModeFor(Level level, BlockPos support, Direction face) {
		Block block = level.getBlockState(support).getBlock();
		if (block instanceof ImagContainerBlock || block instanceof LargeImagContainerBlock) {
			return AntennaMode.STORAGE;
		}
		// Only reached when the support is neither container block; the handler is looked up on
		// the face the antenna sits on.
		IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, support, face);
		if (handler != null) {
			// A simulated fill of 1 mB of phase liquid tests acceptance without changing the
			// handler. If it takes nothing, the support can only supply, so SEND. With no handler
			// at all, the result falls through to RECEIVE.
			if (handler.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1),
					IFluidHandler.FluidAction.SIMULATE) <= 0) {
				return AntennaMode.SEND;
			}
		}
		return AntennaMode.RECEIVE;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		BlockState support = level.getBlockState(supportPos(pos, state));
		// The support must be solid enough to keep (not air, not replaceable) and must not be
		// another antenna, so antennas cannot be stacked on each other.
		return !support.isAir()
				&& !support.canBeReplaced()
				&& !(support.getBlock() instanceof ImagAntennaBlock);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
									 LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		// Only an update from the support side is checked. Returning air removes the antenna when
		// its support no longer qualifies.
		if (direction == state.getValue(FACING).getOpposite() && !this.canSurvive(state, level, pos)) {
			return Blocks.AIR.defaultBlockState();
		}
		return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is expressed as the rotation the mirror applies to the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES.get(state.getValue(FACING));
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ImagAntennaBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
											 BlockHitResult hit) {
		// State changes run on the server only; the client still returns success so the hand swing
		// plays.
		if (!level.isClientSide) {
			BlockState next = state.setValue(MODE, state.getValue(MODE).next());
			// These flags notify neighbours and send the new state to clients.
			level.setBlock(pos, next, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
			// Passes the new state, so the message shows the mode just set rather than the old
			// one; the true flag shows it above the hotbar.
			player.displayClientMessage(
					ImagAntennaBlockEntity.statusLine(level, pos, next), true);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Right-click with a dye: sets the antenna's channel. An empty hand falls through to the default interaction. */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
											 BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.getItem() instanceof DyeItem dye) {
			if (!level.isClientSide) {
				// A dye's id runs 0 to 15, matching the range of CHANNEL.
				BlockState next = state.setValue(CHANNEL, dye.getDyeColor().getId());
				level.setBlock(pos, next, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
				player.displayClientMessage(
						ImagAntennaBlockEntity.statusLine(level, pos, next), true);
			}
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		}
		// Any other held item skips the default interaction, so only an empty hand reaches
		// useWithoutItem and cycles the mode.
		return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
				: ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
	}

	/** Name of a channel colour (the vanilla dye colour). */
	public static Component channelName(int channel) {
		return Component.translatable(
				"color.minecraft." + DyeColor.byId(channel).getName());
	}

	/** Tint of a channel colour: the dye's texture colour. */
	public static int channelColor(int channel) {
		// The same dye id gives both the channel name and this tint, so they always match.
		return DyeColor.byId(channel).getTextureDiffuseColor();
	}

	static boolean isPhase(FluidStack stack) {
		return ImagFusorBlockEntity.isPhaseLiquid(stack);
	}
}
