/*
 * Block side of the phase generator: an integer state property from 0 to 4, one
 * PhaseGenBlockEntity per position, and ticking only on the server through that entity's
 * serverTick. A right-click on the server opens the entity's menu and writes the block position
 * into the open buffer. Replacing the block with a different one drops the entity's contents
 * first.
 */
package com.bribevan.block;

import com.mojang.serialization.MapCodec;
import com.bribevan.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Phase Generator block: right-click opens its menu, {@link #LEVEL} shows the tank's fill in
 * five steps, and breaking it drops its slots.
 */
public class PhaseGenBlock extends BaseEntityBlock {

    public static final MapCodec<PhaseGenBlock> CODEC = simpleCodec(PhaseGenBlock::new);
    /**
     * The bounds are inclusive, giving the five values 0, 1, 2, 3 and 4; setting any other value
     * throws.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 4);

    public PhaseGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new generator starts at LEVEL 0.
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PhaseGenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means the entity never ticks there; all its work happens on
        // the server.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.PHASE_GEN.get(), PhaseGenBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens the menu, and only if the entity at this position is a
        // PhaseGenBlockEntity.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PhaseGenBlockEntity be) {
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // The client answers success so the hand swings; the server consumes the interaction.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real removal drops the slots; LEVEL changes keep the block.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PhaseGenBlockEntity be) {
            // Drops have to happen before super.onRemove, which removes the block entity once the
            // block changes.
            be.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides the BaseEntityBlock default of no rendering so the block model is drawn.
        return RenderShape.MODEL;
    }
}
