/*
 * Controls a four-block Smelting Foundry. The controller holds the SmeltingFoundryBlockEntity and
 * the server-only ticker, while part blocks sit at SmeltingFoundryStructure offsets 1 to 3 along
 * its FACING. openMenu takes the controller position explicitly, so it can be called for any
 * position that knows its controller. It writes that position for the client menu. On a real
 * server-side removal the controller drops its contents and lets its block entity go. It then
 * clears only the parts whose own controllerPos points back at it.
 */
package com.bribevan.foundry;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Smelting Foundry's controller: holds the block entity and opens the menu for the whole
 * structure. Removing it drops the contents and clears the three parts without drops; the parts
 * break the controller in turn (see {@link SmeltingFoundryPartBlock}).
 */
public class SmeltingFoundryBlock extends BaseEntityBlock {

    public static final MapCodec<SmeltingFoundryBlock> CODEC = simpleCodec(SmeltingFoundryBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public SmeltingFoundryBlock(BlockBehaviour.Properties properties) {
        super(properties);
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

    /** Light of the controller: the fire glows while the foundry works. */
    public static int lightLevel(BlockState state) {
        // Gives light 13 while working and 0 otherwise. The value is read from the state, so it
        // follows every WORKING change.
        return state.getValue(WORKING) ? 13 : 0;
    }

    /** Opens the foundry menu of the controller at {@code controllerPos}. */
    public static InteractionResult openMenu(Level level, BlockPos controllerPos, Player player) {
        if (!level.isClientSide && level.getBlockEntity(controllerPos) instanceof SmeltingFoundryBlockEntity be) {
            // The controller position, not the clicked block, goes to the client so its menu finds
            // the block entity.
            player.openMenu(be, buf -> buf.writeBlockPos(controllerPos));
        }
        // Reports success on both sides, even if no foundry block entity is at controllerPos.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmeltingFoundryBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null on the client. On the server the ticker exists only for this mod's foundry
        // block entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, SmeltingFoundryRegistry.BLOCK_ENTITY.get(), SmeltingFoundryBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the controller itself, the clicked position is the controller position.
        return openMenu(level, pos, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // WORKING flips keep the block; only a real removal takes the structure down.
        if (level.isClientSide || state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, moved);
            return;
        }
        // Items drop before super.onRemove, while the block entity that holds them still exists.
        if (level.getBlockEntity(pos) instanceof SmeltingFoundryBlockEntity be) {
            be.dropContents(level, pos);
        }
        // The block entity goes first, so the parts removed below find no controller to break again.
        super.onRemove(state, level, pos, newState, moved);
        Direction facing = state.getValue(FACING);
        // Checks indices 1 to 3, the three part positions along FACING.
        for (int index = 1; index < 4; index++) {
            BlockPos partPos = SmeltingFoundryStructure.offset(pos, facing, index);
            BlockState part = level.getBlockState(partPos);
            // A position is cleared only if it still holds a foundry part whose computed
            // controller is this pos. A part that belongs to another foundry, or another block, is
            // left alone.
            if (part.is(SmeltingFoundryRegistry.PART.get()) && SmeltingFoundryPartBlock.controllerPos(partPos, part).equals(pos)) {
                // UPDATE_SUPPRESS_DROPS keeps the parts from dropping loot, while UPDATE_ALL still
                // notifies neighbours and clients.
                level.setBlock(partPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock otherwise renders nothing, so the baked model is requested here.
        return RenderShape.MODEL;
    }
}
