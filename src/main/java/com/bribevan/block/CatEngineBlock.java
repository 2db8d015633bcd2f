/*
 * Defines a horizontally facing block with a server-ticked CatEngineBlockEntity and an ENABLED
 * state property. An empty-hand right-click on the server flips that property, and placement turns
 * the front toward the placer. It declares no menu and no removal hook of its own.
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
 * The cat engine: an endless source while {@link #ENABLED}. A right-click with an empty hand turns
 * it on or off; the flag is block state, so it is saved with the world.
 */
public class CatEngineBlock extends BaseEntityBlock {

    public static final MapCodec<CatEngineBlock> CODEC = simpleCodec(CatEngineBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public CatEngineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New engines start enabled, so a freshly placed one is on at once.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ENABLED, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's look: a player facing east gets a block facing west, toward
        // them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CatEngineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; createTickerHelper returns null for any type other than the
        // registered cat engine type.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.CAT_ENGINE.get(), CatEngineBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // Flips from the clicked state; UPDATE_ALL notifies neighbours and sends the new state
            // to clients. The block stays the same, so its entity and ticker keep running.
            level.setBlock(pos, state.setValue(ENABLED, !state.getValue(ENABLED)), Block.UPDATE_ALL);
        }
        // SUCCESS on the client, CONSUME on the server; the toggle itself runs only on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default; MODEL draws the block's model.
        return RenderShape.MODEL;
    }
}
