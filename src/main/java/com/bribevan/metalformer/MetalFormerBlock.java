/*
 * Block side of the Metal Former: it carries a boolean WORKING state property and creates a
 * MetalFormerBlockEntity for each placed block. Tickers are split by side, so the server runs
 * MetalFormerBlockEntity.serverTick and the client passes the entity to
 * MetalFormerSoundHandler.clientTick. A right-click on the server opens the entity's menu with the
 * block position written to the open buffer. When the block becomes a different block, every slot
 * of the entity's item handler is dropped before the base class removes the entity.
 */
package com.bribevan.metalformer;

import com.mojang.serialization.MapCodec;
import com.bribevan.metalformer.client.MetalFormerSoundHandler;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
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
 * The Metal Former block: right-click opens its menu, {@link #WORKING} follows the block entity, and
 * breaking it drops its slots.
 */
public class MetalFormerBlock extends BaseEntityBlock {

    /**
     * simpleCodec builds the block from its Properties alone, which matches the single-argument
     * constructor; codec() returns this instance.
     */
    public static final MapCodec<MetalFormerBlock> CODEC = simpleCodec(MetalFormerBlock::new);
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public MetalFormerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // WORKING must also be added in createBlockStateDefinition, or setValue here throws
        // because the state has no such property.
        registerDefaultState(stateDefinition.any().setValue(WORKING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WORKING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MetalFormerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client tick only starts the working sound.
        return level.isClientSide
                ? createTickerHelper(type, MetalFormerRegistry.BLOCK_ENTITY.get(),
                        (lvl, pos, st, be) -> MetalFormerSoundHandler.clientTick(be))
                : createTickerHelper(type, MetalFormerRegistry.BLOCK_ENTITY.get(), MetalFormerBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MetalFormerBlockEntity be) {
            // The position goes into the extra data sent with the open-menu request, for the
            // client-side menu to read.
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server;
        // the click is claimed even when no block entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real removal drops the slots; WORKING flips keep the block.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MetalFormerBlockEntity be) {
            for (int i = 0; i < be.getItems().getSlots(); i++) {
                // Containers.dropItemStack spawns item entities near the block's lower corner and
                // does nothing for an empty slot, so empty slots drop nothing.
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), be.getItems().getStackInSlot(i));
            }
        }
        // Called after the drops because the base removal deletes the block entity whose slots are
        // read above.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block model
        // to show.
        return RenderShape.MODEL;
    }
}
