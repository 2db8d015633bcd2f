/*
 * Block side of the Item Repairer: a horizontally facing block with a WORKING flag, backed by an
 * ItemRepairerBlockEntity. Only the server gets a ticker, which runs serverTick. A right-click on
 * the server opens the entity's menu with the position in the open buffer. When the block becomes
 * another block, the entity's dropContents runs before the base class removes the entity.
 */
package com.bribevan.repairer;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Item Repairer block: right-click opens its menu, {@link #WORKING} follows the block entity, and
 * breaking it drops its slots.
 */
public class ItemRepairerBlock extends BaseEntityBlock {

    public static final MapCodec<ItemRepairerBlock> CODEC = simpleCodec(ItemRepairerBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public ItemRepairerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING starts at NORTH and WORKING at false; both must be listed in
        // createBlockStateDefinition for these setValue calls to work.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WORKING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WORKING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north gets FACING SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemRepairerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets a null ticker, so the block entity does not tick on the client.
        return level.isClientSide ? null
                : createTickerHelper(type, ItemRepairerRegistry.BLOCK_ENTITY.get(), ItemRepairerBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ItemRepairerBlockEntity be) {
            // The position goes into the open buffer for the client menu to read.
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The same-block check skips drops when only FACING or WORKING change; drops come before
        // super.onRemove deletes the entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ItemRepairerBlockEntity be) {
            be.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the model renders.
        return RenderShape.MODEL;
    }
}
