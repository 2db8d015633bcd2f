/*
 * Places, ticks and removes a two-block machine whose only block entity sits in the lower half.
 * getStateForPlacement checks for room above, and setPlacedBy then adds the upper half; place()
 * writes both halves directly without that check. Clicks and lookups on either half go through
 * originEntity to the lower half's entity, which alone gets a ticker, on the server only. Removal
 * is tied together: updateShape turns a half into air when its partner is missing, and onRemove
 * spills the entity's contents before the superclass discards it.
 */
package com.bribevan.imagtube;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Imag Tube: two blocks tall, with the block entity in the lower half. Either half opens the
 * menu and exposes the lower half's handlers; breaking either half removes both.
 */
public class ImagTubeBlock extends BaseEntityBlock {

    public static final MapCodec<ImagTubeBlock> CODEC = simpleCodec(ImagTubeBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public ImagTubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FACING, Direction.NORTH)
                .setValue(WORKING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING, WORKING);
    }

    /**
     * The upper half has no block entity, so every helper below uses this to find the lower half.
     */
    private static boolean isLower(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /** The tube's block entity behind either half, or {@code null} if there is none. */
    @Nullable
    public static ImagTubeBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        // For an upper half this looks one block down; the result is null when nothing there is a
        // tube entity.
        return level.getBlockEntity(isLower(state) ? pos : pos.below()) instanceof ImagTubeBlockEntity tube ? tube : null;
    }

    /** Writes both halves with the lower one at {@code pos}. */
    public void place(Level level, BlockPos pos, Direction facing) {
        // Both halves share this facing and differ only in HALF; the block above pos is replaced
        // whatever it held.
        BlockState lower = defaultBlockState().setValue(FACING, facing);
        level.setBlock(pos, lower, Block.UPDATE_ALL);
        level.setBlock(pos.above(), lower.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // Returning null cancels placement, so the item is not placed when the upper half would be
        // out of the world or would overwrite a block that cannot be replaced.
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // Opposite of the player's horizontal look, so the front faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The item places the lower half; the upper half follows here.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets an entity, which is why the ticker and menu lookups always
        // resolve to it.
        return isLower(state) ? new ImagTubeBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The upper half has no entity to tick, and nothing ticks on the client.
        return level.isClientSide || !isLower(state) ? null
                : createTickerHelper(type, ImagTubeRegistry.BLOCK_ENTITY.get(), ImagTubeBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        ImagTubeBlockEntity tube = originEntity(level, pos, state);
        if (!level.isClientSide && tube != null) {
            // The buffer carries the lower half's position rather than the clicked one, so the
            // client menu finds the entity even when the upper half was clicked.
            player.openMenu(tube, buf -> buf.writeBlockPos(tube.getBlockPos()));
        }
        // Reports success even when no entity was found and no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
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
            // UPDATE_SUPPRESS_DROPS keeps the lower half from dropping anything as it is cleared.
            level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only the lower half has an entity, so only it spills contents. A change that keeps the
        // same block, such as toggling WORKING, is skipped so the contents stay put.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ImagTubeBlockEntity tube) {
            tube.dropContents(level, pos);
        }
        // Runs after the drop because the superclass removes the block entity once the block
        // changes.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
