/*
 * Two-block rest pod built like a bed. The clicked foot cell and a head cell one step along FACING
 * share FACING and differ in PART, and only the head gets a RestPodBlockEntity and a server
 * ticker. Placement checks the head cell, then setPlacedBy writes it. headPos maps a click on
 * either half to the head: an empty hand seats the player on a new seat entity unless someone
 * already lies there, and an item opens the head's menu. updateShape turns a half into air when
 * its partner is gone.
 */
package com.bribevan.restpod;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The rest pod: a bed-like block with a foot and a head (one block along {@link #FACING}); the head
 * holds the block entity and lights up ({@link #ACTIVE}) while it boosts its sleeper. An empty hand
 * lies down on a {@link RestPodSeatEntity}; with an item in hand the menu opens (sneaking with an
 * empty hand is taken by wireless linking). Breaking either half removes both.
 */
public class RestPodBlock extends BaseEntityBlock {

    public static final MapCodec<RestPodBlock> CODEC = simpleCodec(RestPodBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Result of lieDown: OK when the player was seated, OCCUPIED when the pod already had an
     * occupant and nothing was spawned.
     */
    public enum LieDownResult { OK, OCCUPIED }

    public RestPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, BedPart.FOOT)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ACTIVE);
    }

    /** The head of the pod that {@code pos} (either half) belongs to. */
    public static BlockPos headPos(BlockState state, BlockPos pos) {
        // Example: a foot facing EAST at (0,64,0) gives a head at (1,64,0); a head returns its own
        // position.
        return state.getValue(PART) == BedPart.HEAD ? pos : pos.relative(state.getValue(FACING));
    }

    /** Lays {@code player} on a new seat in the pod headed at {@code head}, unless someone lies there. */
    public static LieDownResult lieDown(Level level, BlockPos head, Player player) {
        // Checked first, so a second player gets OCCUPIED and no extra seat is spawned.
        if (RestPodSeatEntity.occupant(level, head) != null) {
            return LieDownResult.OCCUPIED;
        }
        // The seat takes the head's FACING, so head must hold this block; reading FACING from any
        // other state throws.
        RestPodSeatEntity seat = RestPodSeatEntity.create(level, head, level.getBlockState(head).getValue(FACING));
        level.addFreshEntity(seat);
        player.startRiding(seat);
        return LieDownResult.OK;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked cell is the foot; the head goes one block further in the look direction.
        Direction facing = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(facing);
        Level level = context.getLevel();
        // Returning null cancels placement when the head cell is outside the world border or
        // cannot be replaced; the returned state keeps PART FOOT and ACTIVE false from the
        // default.
        return level.getWorldBorder().isWithinBounds(head) && level.getBlockState(head).canBeReplaced(context)
                ? defaultBlockState().setValue(FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The head copies the placed foot state with PART switched to HEAD, so FACING and ACTIVE
        // match on both halves.
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The foot has no block entity; menus, ticking and drops all go through the head.
        return state.getValue(PART) == BedPart.HEAD ? new RestPodBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and none for the foot on either side.
        return level.isClientSide || state.getValue(PART) != BedPart.HEAD ? null
                : createTickerHelper(type, RestPodRegistry.BLOCK_ENTITY.get(), RestPodBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server seats the player; the occupied message appears on the action bar because
        // of the true flag.
        if (!level.isClientSide && lieDown(level, headPos(state, pos), player) == LieDownResult.OCCUPIED) {
            player.displayClientMessage(Component.translatable("message.bribevan.rest_pod.occupied"), true);
        }
        // Both sides claim the click, including when the pod is occupied.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        BlockPos head = headPos(state, pos);
        // Whichever half was clicked, the menu belongs to the head's entity and the head position
        // goes into the buffer.
        if (!level.isClientSide && level.getBlockEntity(head) instanceof RestPodBlockEntity pod) {
            player.openMenu(pod, buf -> buf.writeBlockPos(head));
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // A half whose partner is gone goes with it.
        Direction toOther = state.getValue(PART) == BedPart.FOOT ? state.getValue(FACING) : state.getValue(FACING).getOpposite();
        // Only an update from the partner's side counts, and the partner must be this block with
        // the other PART. For a FOOT facing NORTH the partner is to the north, and for its HEAD it
        // is to the south, so air or a same-part block there removes this half.
        if (direction == toOther && !(neighbor.is(this) && neighbor.getValue(PART) != state.getValue(PART))) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // As with beds the loot is the head's; in creative it is removed here without drops when the
        // foot breaks.
        BlockPos head = headPos(state, pos);
        // The check that the head is still this block keeps the call from overwriting air or some
        // other block, and UPDATE_SUPPRESS_DROPS stops the head from dropping anything.
        if (!level.isClientSide && player.isCreative() && state.getValue(PART) == BedPart.FOOT && level.getBlockState(head).is(this)) {
            level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only the head has a block entity, so only removing the head drops contents; ACTIVE flips
        // keep the same block and drop nothing.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof RestPodBlockEntity pod) {
            pod.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the model renders.
        return RenderShape.MODEL;
    }
}
