package com.bribevan.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A multi-block developer made of eight cells that extend upward and forward
 * (in the facing direction) from the origin cell. Only the origin carries the
 * block entity and renders the model; the other cells are invisible.
 */
public class DeveloperBlock extends Block implements EntityBlock {

    /** The direction the footprint extends in from the origin. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Which of the 8 footprint cells this state represents. The
     * origin (part 0) carries the block entity and the menu anchor.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);

    /** Per-part offsets from the origin: blocks up and blocks along the facing direction. */
    private static final int[] PART_UP = {0, 1, 0, 1, 2, 0, 1, 2};
    /**
     * Offsets for part n are PART_UP[n] up and PART_DEPTH[n] along FACING; part 4 is 2 up and 1
     * forward. Both arrays must keep the same length, matching the 0..7 range of PART.
     */
    private static final int[] PART_DEPTH = {0, 0, 1, 1, 1, 2, 2, 2};
    public static final int PART_COUNT = PART_UP.length;

    /**
     * part must be 0..7; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static BlockPos partPos(BlockPos origin, Direction facing, int part) {
        return origin.above(PART_UP[part]).relative(facing, PART_DEPTH[part]);
    }

    /**
     * Inverse of partPos. For a part 4 cell facing north, the origin is 2 blocks below and 1 block
     * south.
     */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.below(PART_UP[part]).relative(state.getValue(FACING).getOpposite(), PART_DEPTH[part]);
    }

    /**
     * The developer type is stored by enum name; valueOf throws IllegalArgumentException for a
     * name that is not a DeveloperType constant.
     */
    public static final MapCodec<DeveloperBlock> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    propertiesCodec(),
                    Codec.STRING.fieldOf("developer_type")
                            .forGetter(b -> b.type.name()))
                    .apply(i, (props, name) -> new DeveloperBlock(props,
                            DeveloperType.valueOf(name))));

    private final DeveloperType type;

    public DeveloperBlock(BlockBehaviour.Properties properties, DeveloperType type) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public DeveloperType getDeveloperType() {
        return type;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin cell hosts the block entity.
        return state.getValue(PART) == 0
                ? new DeveloperBlockEntity(pos, state)
                : null;
    }

    /**
     * The {@link DeveloperBlockEntity} at the origin of the developer that
     * {@code pos} belongs to, or {@code null} if there is none.
     */
    @Nullable
    public static DeveloperBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        // Also null when the origin holds some other block entity, for example after the origin
        // cell was replaced.
        return level.getBlockEntity(originOf(pos, state))
                instanceof DeveloperBlockEntity developer ? developer : null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients. Every cell is overwritten
     * without checks, so the footprint must already have passed getStateForPlacement.
     */
    public void place(Level level, BlockPos origin, Direction facing) {
        for (int part = 0; part < PART_COUNT; part++) {
            level.setBlock(partPos(origin, facing, part),
                    defaultBlockState().setValue(FACING, facing).setValue(PART, part), 3);
        }
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        Direction facing = context.getHorizontalDirection();
        // All eight cells must be inside the build height and world border. Only cells other than
        // the origin are checked for replaceability here.
        for (int part = 0; part < PART_COUNT; part++) {
            BlockPos pos = partPos(origin, facing, part);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return null;
            }
            if (part > 0) {
                BlockState existing = level.getBlockState(pos);
                // A cell is refused if it cannot be replaced, holds a block entity, or has an
                // entity in the way of this block's shape.
                if (!existing.canBeReplaced()
                        || level.getBlockEntity(pos) != null
                        || !level.isUnobstructed(defaultBlockState(), pos, CollisionContext.empty())) {
                    return null;
                }
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 0);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            removeOthers(level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Backstop for any removal path that bypasses {@code playerWillDestroy}, such as
     * pistons, explosions or commands, so no orphaned cells are left behind.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block actually changes. A state change on the same block leaves the
        // other cells in place.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            removeOthers(level, pos, state);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Guards against re-entry while the other cells are being removed. */
    private static boolean removingOthers;

    /**
     * The flag is static, so it is shared by every developer block in every level. Removing
     * another cell calls onRemove on it, which would otherwise recurse back into this method.
     */
    private void removeOthers(Level level, BlockPos pos, BlockState state) {
        if (removingOthers) {
            return;
        }
        removingOthers = true;
        try {
            removeOthersNow(level, pos, state);
        } finally {
            removingOthers = false;
        }
    }

    private void removeOthersNow(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos origin = originOf(pos, state);
        for (int part = 0; part < PART_COUNT; part++) {
            BlockPos other = partPos(origin, facing, part);
            if (other.equals(pos)) {
                continue;
            }
            BlockState otherState = level.getBlockState(other);
            // Only cells that still belong to this developer are cleared: same block, same facing
            // and the expected part. Anything else standing at those positions is left alone.
            if (otherState.is(this)
                    && otherState.getValue(FACING) == facing
                    && otherState.getValue(PART) == part) {
                // Drops are suppressed so only the cell that was actually broken drops anything.
                // No neighbour-update flag is set, so surrounding blocks are not notified.
                level.setBlock(other, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Sneak-clicks pass, so the held item can be used against the block instead.
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Open the menu at the origin position so the menu
            // anchor is stable regardless of which footprint cell got clicked.
            DeveloperMenu.open(serverPlayer, type, originOf(pos, state));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the origin renders the model. The other seven cells are invisible but still part of
        // the block.
        return state.getValue(PART) == 0
                ? RenderShape.MODEL
                : RenderShape.INVISIBLE;
    }
}
