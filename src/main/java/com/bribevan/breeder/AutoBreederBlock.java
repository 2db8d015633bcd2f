/*
 * Block for the auto breeder, with a boolean ACTIVE state property. It creates an
 * AutoBreederBlockEntity, ticks it only on the server through its serverTick, and opens that
 * entity's menu on right-click, sending the block position. When the block is replaced by a
 * different block, it first makes the entity drop its contents, then lets the parent class finish
 * removal.
 */
package com.bribevan.breeder;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Auto Breeder block: right-click opens its menu, {@link #ACTIVE} shows that it has food (and
 * energy when required), and breaking it drops its slots.
 */
public class AutoBreederBlock extends BaseEntityBlock {

    public static final MapCodec<AutoBreederBlock> CODEC = simpleCodec(AutoBreederBlock::new);
    /**
     * State property shown on the model. It starts false in the default state below.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public AutoBreederBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AutoBreederBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client. createTickerHelper gives null unless the type is the breeder's
        // registered block entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, AutoBreederRegistry.BLOCK_ENTITY.get(), AutoBreederBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only on the server. The position is written into the opening packet for
        // the client's menu.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AutoBreederBlockEntity be) {
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // This only drops when the block itself changes. Toggling ACTIVE replaces the state but
        // keeps the block, so nothing drops then.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AutoBreederBlockEntity be) {
            be.dropContents(level, pos);
        }
        // Runs after the drop, because the parent removal takes away the block entity the drop
        // reads from.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible shape, so MODEL is needed for the block model
        // to render.
        return RenderShape.MODEL;
    }
}
