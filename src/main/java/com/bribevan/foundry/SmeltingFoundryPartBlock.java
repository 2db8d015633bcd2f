/*
 * Body blocks of the multiblock. Each one stores its facing and pattern index, and from these it
 * finds the controller position through SmeltingFoundryStructure. Right-clicking a part opens the
 * controller's menu. Removing a part on the server destroys the controller as well. A creative
 * player breaking a part first marks the controller in playerWillDestroy, so that the later
 * onRemove destroys it without drops.
 */
package com.bribevan.foundry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Non-controller body blocks. Any interaction forwards to the controller so the GUI always
 * belongs to one block entity. Removing a part destroys the controller via {@link #onRemove};
 * when a creative player broke the part, nothing drops.
 */
public class SmeltingFoundryPartBlock extends Block {

    /** 1..3: this part's slot in the multiblock pattern (see SmeltingFoundryStructure). */
    public static final IntegerProperty INDEX = IntegerProperty.create("index", 1, 3);

    public SmeltingFoundryPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(SmeltingFoundryBlock.FACING, Direction.NORTH)
                .setValue(SmeltingFoundryBlock.WORKING, false)
                .setValue(INDEX, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SmeltingFoundryBlock.FACING, SmeltingFoundryBlock.WORKING, INDEX);
    }

    public static BlockState stateFor(Direction facing, int index) {
        return SmeltingFoundryRegistry.PART.get().defaultBlockState()
                .setValue(SmeltingFoundryBlock.FACING, facing)
                .setValue(INDEX, index);
    }

    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        return SmeltingFoundryStructure.controllerFrom(pos,
                state.getValue(SmeltingFoundryBlock.FACING), state.getValue(INDEX));
    }

    /** The controller's block entity for this part, or null if it is missing. */
    @Nullable
    public static SmeltingFoundryBlockEntity controller(BlockGetter level, BlockPos pos, BlockState state) {
        // Returns null both for a state that is not a part and for a computed position that holds
        // no foundry block entity, such as a controller that was already removed.
        if (!state.is(SmeltingFoundryRegistry.PART.get())) return null;
        return level.getBlockEntity(controllerPos(pos, state)) instanceof SmeltingFoundryBlockEntity be ? be : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets other interaction handling continue when the part has no controller.
        if (controller(level, pos, state) == null) return InteractionResult.PASS;
        return SmeltingFoundryBlock.openMenu(level, controllerPos(pos, state), player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        SmeltingFoundryBlockEntity be = controller(level, pos, state);
        // playerWillDestroy runs before onRemove. The flag set here is read back there, so the
        // controller is destroyed with drops turned off.
        if (be != null && player.isCreative()) {
            be.suppressItemDrop();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Fires only when the block really changes. The WORKING toggles from
        // SmeltingFoundryBlockEntity.setWorkingState keep the same block and so never tear down
        // the structure. Client-side removals are ignored as well.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            SmeltingFoundryBlockEntity be = controller(level, pos, state);
            if (be != null) {
                level.destroyBlock(be.getBlockPos(), !be.isItemDropSuppressed());
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the foundry item, not the part block.
        return new ItemStack(SmeltingFoundryRegistry.ITEM.get());
    }
}
