/*
 * Each part block stores its offset to the controller in three state properties, so controllerPos
 * can find the controller from the part's own position and state without a search. controller()
 * turns that position into the controller block entity. The two use handlers, the destroy hooks
 * and the part capabilities in CategoryReactorRegistry all go through it, and they fall back to
 * default handling when no controller is found. Breaking a part in creative first sets the
 * controller's drop-suppression flag in playerWillDestroy, and onRemove then destroys the
 * controller with drops only if that flag is unset.
 */
package com.bribevan.reactor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Fills the other 26 cells of the 3x3x3 volume and proxies interactions and capability queries to the controller
 * ({@code ox/oy/oz} encode each part's position inside the structure relative to the controller, so the controller is
 * always a fixed, recomputable offset away).
 */
public class CategoryReactorPartBlock extends Block {
    /**
     * Offsets are stored shifted by one so that -1..1 fits the property range 0..2; a stored 1
     * means the same coordinate as the controller.
     */
    public static final IntegerProperty OX = IntegerProperty.create("ox", 0, 2);
    public static final IntegerProperty OY = IntegerProperty.create("oy", 0, 2);
    public static final IntegerProperty OZ = IntegerProperty.create("oz", 0, 2);
    /**
     * Taken from CategoryReactorStructure.isGlass when the state is built; nothing in this class
     * reads it back.
     */
    public static final BooleanProperty GLASS = BooleanProperty.create("glass");

    public CategoryReactorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A part left in this default state would resolve its controller at offset (+1, +1, +1);
        // stateFor overwrites all four values.
        registerDefaultState(stateDefinition.any()
                .setValue(OX, 0)
                .setValue(OY, 0)
                .setValue(OZ, 0)
                .setValue(GLASS, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OX, OY, OZ, GLASS);
    }

    /** Builds a part's state from its offset to the controller. */
    public static BlockState stateFor(int dx, int dy, int dz) {
        // Example: the part one below and one west of the controller has dx=-1, dy=-1, dz=0 and
        // stores ox=0, oy=0, oz=1. An offset outside -1..1 falls outside the property range, and
        // setValue rejects it with an exception.
        return CategoryReactorRegistry.PART.get().defaultBlockState()
                .setValue(OX, dx + 1)
                .setValue(OY, dy + 1)
                .setValue(OZ, dz + 1)
                .setValue(GLASS, CategoryReactorStructure.isGlass(dx, dy, dz));
    }

    /** The fixed controller offset encoded in the part's own state. */
    public static BlockPos controllerPos(BlockPos partPos, BlockState state) {
        // Inverts stateFor, since 1 minus the stored value gives back minus the offset; a part at
        // x=9 with ox=0 resolves to a controller at x=10.
        return partPos.offset(
                1 - state.getValue(OX),
                1 - state.getValue(OY),
                1 - state.getValue(OZ));
    }

    @Nullable
    public static CategoryReactorBlockEntity controller(BlockGetter level, BlockPos partPos, BlockState state) {
        // Reading OX from another block's state would throw, so states that are not parts return
        // null before any property is read.
        if (!state.is(CategoryReactorRegistry.PART.get())) {
            return null;
        }
        // Null when the computed position no longer holds a reactor block entity, for example
        // after the controller was removed or replaced.
        return level.getBlockEntity(controllerPos(partPos, state)) instanceof CategoryReactorBlockEntity controller
                ? controller
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A part without a controller behaves as a plain block instead of forwarding the click.
        if (controller(level, pos, state) == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The interaction runs at the controller's position but keeps the face that was actually
        // clicked on this part.
        return CategoryReactorBlock.interactWithItem(stack, level, controllerPos(pos, state), player, hand, hit.getDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (controller(level, pos, state) == null) {
            return InteractionResult.PASS;
        }
        return CategoryReactorBlock.openMenu(level, controllerPos(pos, state), player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        CategoryReactorBlockEntity controller = controller(level, pos, state);
        // Only creative breaks suppress drops; in survival the controller is still destroyed with
        // drops in onRemove.
        if (controller != null && player.isCreative()) {
            controller.suppressItemDrop();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skips the client and state changes that keep this block, so rewriting a part's own
        // properties does not tear down the reactor.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            CategoryReactorBlockEntity controller = controller(level, pos, state);
            if (controller != null) {
                // The drop flag is the inverse of the suppression flag set in playerWillDestroy,
                // which runs before this removal.
                level.destroyBlock(controller.getBlockPos(), !controller.isItemDropSuppressed());
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the reactor item, because the registry defines no item for
        // parts.
        return new ItemStack(CategoryReactorRegistry.ITEM.get());
    }
}
