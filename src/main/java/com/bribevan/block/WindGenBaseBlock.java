/*
 * Two-block base of the wind generator: only the lower half has a block entity and a server
 * ticker, and the upper half reaches that entity through originEntity for the menu. Placement
 * requires the block above to lie inside the build height and be replaceable, and place writes
 * both halves. Each half turns to air in updateShape once its partner is missing, so breaking
 * either removes the other, and only the lower half's removal drops the entity's contents.
 * Creative breaking of the upper half clears the lower half without drops first.
 */
package com.bribevan.block;

import com.mojang.serialization.MapCodec;
import com.bribevan.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The base of the wind generator: two blocks tall, with the block entity (buffer and battery slot)
 * in the lower half. {@link #COMPLETE} shows whether a full column stands on it. Breaking either half
 * removes both.
 */
public class WindGenBaseBlock extends BaseEntityBlock implements WindGenBlockItem.PartPlacer {

    public static final MapCodec<WindGenBaseBlock> CODEC = simpleCodec(WindGenBaseBlock::new);
    /**
     * The vanilla two-block half property, shared with doors and tall plants.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Starts false in the default state, and place writes both halves with that default.
     */
    public static final BooleanProperty COMPLETE = BooleanProperty.create("complete");

    public WindGenBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER).setValue(COMPLETE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, COMPLETE);
    }

    private static boolean isLower(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /** The base block entity behind either half, or {@code null} if there is none. */
    @Nullable
    public static WindGenBaseBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        // The upper half looks one block down; if the block there holds no base entity, the result
        // is null.
        return level.getBlockEntity(isLower(state) ? pos : pos.below()) instanceof WindGenBaseBlockEntity base ? base : null;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no entity, so all state lives in the lower half.
        return isLower(state) ? new WindGenBaseBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null for the client and for the upper half, so one server ticker runs per generator.
        return level.isClientSide || !isLower(state) ? null
                : createTickerHelper(type, ModBlockEntities.WINDGEN_BASE.get(), WindGenBaseBlockEntity::serverTick);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // Null cancels placement: for example, clicking the top block of the build height puts
        // above outside the world, and an occupied block above also refuses.
        return level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context) ? null
                : defaultBlockState();
    }

    @Override
    public void placeParts(Level level, BlockPos origin, BlockState controller) {
        // The item's part placement goes straight to place, which writes both halves at origin.
        place(level, origin);
    }

    /** Writes both halves with the lower one at {@code origin}. */
    public void place(Level level, BlockPos origin) {
        level.setBlock(origin, defaultBlockState(), Block.UPDATE_ALL);
        // Both writes use UPDATE_ALL, so once the upper half lands, the lower half is
        // shape-updated with its partner already in place and stays.
        level.setBlock(origin.above(), defaultBlockState().setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // A half whose partner is gone goes with it.
        if (direction == (isLower(state) ? Direction.UP : Direction.DOWN)
                && !(neighbor.is(this) && neighbor.getValue(HALF) != state.getValue(HALF))) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative the lower half is removed here without drops, as it would otherwise drop on
        // losing its upper half.
        if (!level.isClientSide && player.isCreative() && !isLower(state) && level.getBlockState(pos.below()).is(this)) {
            level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only the lower half holds a WindGenBaseBlockEntity, so removing the upper half drops
        // nothing here.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WindGenBaseBlockEntity base) {
            base.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Resolves the entity from either half, so clicking the upper half opens the same menu.
        WindGenBaseBlockEntity base = originEntity(level, pos, state);
        if (!level.isClientSide && base != null) {
            // The buffer gets the entity's position, which is the lower half even when the upper
            // half was clicked.
            player.openMenu(base, buf -> buf.writeBlockPos(base.getBlockPos()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock would otherwise render no model for either half.
        return RenderShape.MODEL;
    }
}
