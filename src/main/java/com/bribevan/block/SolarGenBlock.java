/*
 * Block side of the solar generator, with no state properties: it creates a SolarGenBlockEntity at
 * its position, ticks it only on the server, opens its menu on a server-side right-click with the
 * position in the buffer, and drops the entity's contents when replaced by a different block.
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Solar Generator block: right-click opens its menu, and breaking it drops the battery slot.
 */
public class SolarGenBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its Properties through the constructor.
     */
    public static final MapCodec<SolarGenBlock> CODEC = simpleCodec(SolarGenBlock::new);

    /**
     * With no state properties, the default state is the only state this block has.
     */
    public SolarGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SolarGenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client means the entity ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.SOLAR_GEN.get(), SolarGenBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SolarGenBlockEntity be) {
            // SolarGenMenu's client constructor reads this position back with readBlockPos.
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // Success on the client swings the hand; the server side consumes the click.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The entity's contents are dropped before super.onRemove, which removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SolarGenBlockEntity be) {
            be.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without this, BaseEntityBlock would render no model.
        return RenderShape.MODEL;
    }
}
