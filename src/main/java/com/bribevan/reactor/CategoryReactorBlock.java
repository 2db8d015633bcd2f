/*
 * Controller of the Category Reactor, backed by a CategoryReactorBlockEntity that holds a factor
 * slot and a fluid handler. The static interactWithItem and openMenu take the controller position
 * as an argument so they can serve clicks on any cell, and this block's own useItemOn and
 * useWithoutItem call them with its own position. Tickers run the entity's clientTick or
 * serverTick depending on the side. When the controller becomes another block on the server, it
 * drops the entity's contents, lets the base class remove the entity, then clears every reactor
 * part in the structure volume that points back at this position, without drops.
 */
package com.bribevan.reactor;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * The Category Reactor's controller at the centre of the 3x3x3 structure. Right-click opens the
 * menu; with a factor in hand it inserts the factor, with a liquid container it fills the tank.
 * Removing it drops the factor and removes the 26 parts; the liquid is lost.
 */
public class CategoryReactorBlock extends BaseEntityBlock {

    public static final MapCodec<CategoryReactorBlock> CODEC = simpleCodec(CategoryReactorBlock::new);

    public CategoryReactorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Item use on any cell of the reactor whose controller is at {@code controllerPos}. */
    public static ItemInteractionResult interactWithItem(ItemStack stack, Level level, BlockPos controllerPos, Player player,
                                                         InteractionHand hand, Direction side) {
        // With no reactor entity at controllerPos, the click falls through to default handling
        // instead of failing.
        if (!(level.getBlockEntity(controllerPos) instanceof CategoryReactorBlockEntity reactor)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A factor goes in only while the slot is empty; split(1) takes one item off the held
        // stack, so a stack of 3 leaves 2 in hand. Only the server moves the item, and the client
        // just reports success.
        if (CategoryReactorBlockEntity.isFactor(stack) && reactor.getFactor().isEmpty()) {
            if (!level.isClientSide) {
                reactor.getItems().insertItem(0, stack.split(1), false);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Buckets and matter units pour through the fill-only tank view.
        if (FluidUtil.interactWithFluidHandler(player, hand, reactor.getFluidHandler())) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Anything else, including a factor when the slot is already full, passes on; for a
        // main-hand click the game then calls useWithoutItem, which opens the menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Opens the reactor menu of the controller at {@code pos}. */
    public static InteractionResult openMenu(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof CategoryReactorBlockEntity reactor) {
            // The controller position goes into the open buffer so the client menu can locate the
            // same reactor.
            player.openMenu(reactor, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CategoryReactorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Each side gets its own ticker from the entity, and only the registered reactor
        // block-entity type is ticked.
        return level.isClientSide
                ? createTickerHelper(type, CategoryReactorRegistry.BLOCK_ENTITY.get(), CategoryReactorBlockEntity::clientTick)
                : createTickerHelper(type, CategoryReactorRegistry.BLOCK_ENTITY.get(), CategoryReactorBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Clicking the controller itself uses its own position as the controller position.
        return interactWithItem(stack, level, pos, player, hand, hit.getDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return openMenu(level, pos, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Client removals and changes to another state of this same block only run the base
        // removal, so contents and parts are handled once, on the server, when the controller
        // really goes.
        if (level.isClientSide || state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, moved);
            return;
        }
        if (level.getBlockEntity(pos) instanceof CategoryReactorBlockEntity reactor) {
            // This must run before super.onRemove, because the base removal deletes the entity
            // that holds the factor.
            reactor.dropContents(level, pos);
        }
        // The block entity goes first, so the parts removed below find no controller to break again.
        super.onRemove(state, level, pos, newState, moved);
        // A cell is cleared only if it is a reactor part whose stored controller equals this
        // position, so parts of a neighbouring reactor and any other blocks in the volume stay.
        for (BlockPos partPos : CategoryReactorStructure.volume(pos)) {
            BlockState part = level.getBlockState(partPos);
            if (part.is(CategoryReactorRegistry.PART.get()) && CategoryReactorPartBlock.controllerPos(partPos, part).equals(pos)) {
                // UPDATE_SUPPRESS_DROPS keeps the parts from dropping items, while UPDATE_ALL
                // still notifies neighbours and clients.
                level.setBlock(partPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the model renders.
        return RenderShape.MODEL;
    }
}
