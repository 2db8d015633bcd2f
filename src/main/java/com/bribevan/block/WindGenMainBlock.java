package com.bribevan.block;

import com.mojang.serialization.MapCodec;
import com.bribevan.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The head of the wind generator: three cells in a row along its facing.
 *
 * <p>The clicked cell becomes the <em>controller</em> ({@link #PART_CENTER}), which holds the block
 * entity; {@link #PART_FRONT} sits in front of it and {@link #PART_BACK} behind it. Every part is
 * this same block with a {@link #PART} value, so breaking any part removes the whole head — see
 * {@link #onRemove}. Only the controller renders a model.
 */
public class WindGenMainBlock extends BaseEntityBlock implements WindGenBlockItem.PartPlacer {

    /** Part values: the controller, the cell in front of it and the cell behind it. */
    public static final int PART_CENTER = 0;
    public static final int PART_FRONT = 1;
    /**
     * The loops run from PART_CENTER to PART_BACK. These values must stay 0, 1 and 2 and match the
     * range of PART.
     */
    public static final int PART_BACK = 2;

    public static final MapCodec<WindGenMainBlock> CODEC = simpleCodec(WindGenMainBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** See the {@code PART_*} constants for the values. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

    public WindGenMainBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // PART defaults to PART_CENTER, so defaultBlockState() is a controller state.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, PART_CENTER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    // =========================================================================
    // Part geometry
    // =========================================================================

    /** The one part that owns the block entity and the menu. */
    public static boolean isController(BlockState state) {
        return state.getValue(PART) == PART_CENTER;
    }

    /** Where {@code partId} sits, given where the controller sits and its facing. */
    public static BlockPos partPos(BlockPos origin, Direction facing, int partId) {
        return switch (partId) {
            case PART_FRONT -> origin.relative(facing);
            case PART_BACK -> origin.relative(facing.getOpposite());
            // Any other id, PART_CENTER included, maps to the controller itself.
            default -> origin;
        };
    }

    /** The controller, given a cell of this generator and that cell's own state. */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            // This is the inverse of partPos. Facing north, the front cell is one block north of
            // the controller, so the controller is one block south of it.
            case PART_FRONT -> pos.relative(facing.getOpposite());
            case PART_BACK -> pos.relative(facing);
            default -> pos;
        };
    }

    /** The controller block entity behind any cell of this generator, or {@code null} if there is none. */
    @Nullable
    public static WindGenMainBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        // Null when the controller cell holds no WindGenMainBlockEntity, for example after it was
        // removed.
        return level.getBlockEntity(originOf(pos, state)) instanceof WindGenMainBlockEntity main ? main : null;
    }

    // =========================================================================
    // Block entity (the controller only)
    // =========================================================================

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isController(state) ? new WindGenMainBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client or on front and back cells, as only the controller has a block
        // entity.
        return level.isClientSide || !isController(state) ? null
                : createTickerHelper(type, ModBlockEntities.WINDGEN_MAIN.get(),
                        (lvl, pos, st, be) -> WindGenMainBlockEntity.serverTick(lvl, pos, st, be));
    }

    // =========================================================================
    // Placement
    // =========================================================================

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        // The opposite of the player's direction, so the front cell is on the player's side.
        Direction facing = context.getHorizontalDirection().getOpposite();

        // Check the front and back cells before writing any, so a half-placed generator never exists.
        for (int part = PART_FRONT; part <= PART_BACK; part++) {
            BlockPos pos = partPos(origin, facing, part);
            if (level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)
                    || !level.isUnobstructed(defaultBlockState(), pos, CollisionContext.empty())) {
                return null;
            }
        }

        // PART keeps the default PART_CENTER, so the clicked cell becomes the controller.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void placeParts(Level level, BlockPos origin, BlockState controller) {
        place(level, origin, controller.getValue(FACING));
    }

    /** Writes all three parts with the controller at {@code origin}. */
    public void place(Level level, BlockPos origin, Direction facing) {
        // The controller is written first, so its block entity exists before the other parts
        // appear.
        for (int part = PART_CENTER; part <= PART_BACK; part++) {
            level.setBlock(partPos(origin, facing, part), defaultBlockState()
                    .setValue(FACING, facing)
                    .setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    // =========================================================================
    // Breaking
    // =========================================================================

    /**
     * Removes all parts when any one is removed, and drops the controller's contents.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when only properties change, as in this block's own setBlock calls, and on the
        // client.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // Only the controller has a block entity, so the contents drop once.
            if (level.getBlockEntity(pos) instanceof WindGenMainBlockEntity main) {
                // This must run before super.onRemove, which removes the block entity.
                main.dropContents(level, pos);
            }

            // Take the rest of the generator with it, checking each cell is still a matching part.
            Direction facing = state.getValue(FACING);
            BlockPos origin = originOf(pos, state);
            for (int part = PART_CENTER; part <= PART_BACK; part++) {
                BlockPos other = partPos(origin, facing, part);
                BlockState otherState = level.getBlockState(other);
                // Only a matching part of the same generator is removed. Each removal calls
                // onRemove again for that cell, and this check ends the chain: cells already
                // removed are air.
                if (other.equals(pos) || !otherState.is(this)
                        || otherState.getValue(FACING) != facing
                        || otherState.getValue(PART) != part) continue;

                // Remove without item drops.
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS
                        | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // =========================================================================
    // Interaction
    // =========================================================================

    /** Opens the controller's menu from any part of the structure. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking passes the click on.
        if (player.isShiftKeyDown()) return InteractionResult.PASS;

        // The client only reports success; the server opens the menu.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        WindGenMainBlockEntity main = originEntity(level, pos, state);
        if (player instanceof ServerPlayer serverPlayer && main != null) {
            // The position goes with the menu so the client side can find the block entity.
            serverPlayer.openMenu(main, main.getBlockPos());
        }
        // CONSUME even when there is no controller, so a click on a part never passes on.
        return InteractionResult.CONSUME;
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    /** Only the controller draws a model; the other parts are invisible. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(PART) == PART_CENTER ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }
}
