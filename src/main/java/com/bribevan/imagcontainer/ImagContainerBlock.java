/*
 * Implements a two-block-tall fluid tank. The lower half holds the ImagContainerBlockEntity; the
 * upper half is state only, and originEntity finds the tank from either half. Normal placement
 * checks the space above in getStateForPlacement and writes the upper half in setPlacedBy, while
 * place writes both halves itself. Removing either half clears its partner without drops through
 * onRemove. getDrops makes only the lower half yield an item, so the drop always comes from the
 * lower half's state and block entity, even when the upper half is broken.
 */
package com.bribevan.imagcontainer;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

// The medium Imag Container: two blocks tall, one tank in the lower half's block entity. Breaking
// either half removes both and drops one item that keeps the liquid in STORED_FLUID.
public class ImagContainerBlock extends BaseEntityBlock {

    public static final MapCodec<ImagContainerBlock> CODEC = simpleCodec(ImagContainerBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ImagContainerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new block is the lower half facing north; placement sets the real facing and
        // setPlacedBy adds the upper half.
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING);
    }

    public static boolean isLower(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    //The tank behind either half, or null if there is none.
    @Nullable
    public static ImagContainerBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        // The upper half has no block entity, so it looks one block down. If that block holds
        // something else or nothing, the result is null.
        return level.getBlockEntity(isLower(state) ? pos : pos.below()) instanceof ImagContainerBlockEntity be ? be : null;
    }

    //Tooltip line for a stored amount, e.g. "12345 / 50000 mB".
    public static MutableComponent contents(int amount, int capacity) {
        // The amount and capacity become arguments of a translatable text, so the wording comes
        // from the language file.
        return Component.translatable("tooltip.bribevan.imag_container.contents", amount, capacity);
    }

    //Writes both halves with the lower one at pos.
    public void place(Level level, BlockPos pos, Direction facing) {
        // Nothing is checked here: whatever is at pos and pos.above() is overwritten, lower half
        // first.
        BlockState lower = defaultBlockState().setValue(FACING, facing);
        level.setBlock(pos, lower, Block.UPDATE_ALL);
        level.setBlock(pos.above(), lower.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // Placement is refused when the top half would be outside build height or its block can't
        // be replaced. Returning null cancels the placement.
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // The front faces the placer: looking east places it facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Runs after the lower half is in place, so only the upper half is written here, copying
        // the lower state's facing.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, matching the pos.below() lookup in
        // originEntity.
        return isLower(state) ? new ImagContainerBlockEntity(pos, state) : null;
    }

    //Buckets and matter units fill or drain the tank from either half.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        ImagContainerBlockEntity be = originEntity(level, pos, state);
        // interactWithFluidHandler fills or drains the tank with the held item. If it does
        // nothing, or there is no tank, the normal block use goes on.
        if (be != null && FluidUtil.interactWithFluidHandler(player, hand, be.getTank())) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The item drops from the lower half, which onRemove drops when the upper one is removed;
        // a creative player gets nothing, so the lower one is cleared without drops here first.
        if (!level.isClientSide && player.isCreative() && !isLower(state) && level.getBlockState(pos.below()).is(this)) {
            level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        BlockPos other = isLower(state) ? pos.above() : pos.below();
        // Acts only on the server, only on a real replacement rather than a state change, and only
        // while the partner is still this block. When the partner's own onRemove runs, it finds
        // this half already replaced, so the pair doesn't recurse.
        if (!level.isClientSide && !state.is(newState.getBlock()) && level.getBlockState(other).is(this)) {
            if (!isLower(state)) {
                // When the upper half is broken, the lower half drops with its own state and block
                // entity before it is cleared, so the item keeps the tank.
                dropResources(level.getBlockState(other), level, other, level.getBlockEntity(other));
            }
            // The drop, if any, already happened above, so the partner is cleared without a second
            // one.
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    //One container item from the lower half, carrying the tank; nothing from the upper half.
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (!isLower(state)) {
            return List.of();
        }
        ItemStack stack = new ItemStack(this);
        // collectComponents puts the block entity's components, which carry the tank, onto the
        // item. Without a block entity in the loot params, an empty container drops.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof ImagContainerBlockEntity be) {
            stack.applyComponents(be.collectComponents());
        }
        return List.of(stack);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock otherwise renders nothing, so the baked model is requested here.
        return RenderShape.MODEL;
    }
}
