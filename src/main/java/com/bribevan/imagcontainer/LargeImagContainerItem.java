package com.bribevan.imagcontainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * BlockItem variant that places the large container as a multi-block. Captures every prior state before
 * mutating and restores all snapshots if the placement is cancelled, so the item cannot be duplicated.
 */
public class LargeImagContainerItem extends ImagContainerItem {

    public LargeImagContainerItem(LargeImagContainerBlock block, Properties properties) {
        super(block, properties, LargeImagContainerBlockEntity.CAPACITY);
    }

    //The origin is the min-X/min-Z corner of the area reaching one block along the look direction and
    //one block to its clockwise side. Y stays at the clicked layer.
    public static BlockPos originFor(BlockPos clicked, Direction look) {
        // Example: clicking (10,64,10) while looking NORTH gives far (11,64,9) and origin
        // (10,64,9).
        BlockPos far = clicked.relative(look).relative(look.getClockWise());
        return new BlockPos(Math.min(clicked.getX(), far.getX()),
                clicked.getY(),
                Math.min(clicked.getZ(), far.getZ()));
    }

    //Player-facing reason a placement at this origin can't happen, or empty if it's all clear. Every cell
    //must be inside the world, replaceable, permitted for the player and free of colliding entities.
    //Without this the placement would silently consume the item and eat the existing block(s).
    public static Optional<Component> checkPlacement(Level level, BlockPos origin, BlockPlaceContext context) {
        Player player = context.getPlayer();
        BlockState part = ImagContainerRegistry.LARGE_BLOCK.get().defaultBlockState();
        // Without a player, entity collision is checked with an empty context.
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);

        // Only the first failing cell and reason are reported, in the iteration order of volume().
        for (BlockPos pos : LargeImagContainerBlock.volume(origin)) {
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return Optional.of(Component.translatable("message.bribevan.imag_container_large.outside_world"));
            }
            if (!level.getBlockState(pos).canBeReplaced(context)) {
                return Optional.of(Component.translatable("message.bribevan.imag_container_large.no_space"));
            }
            //Interaction permission is only checked for a real player.
            if (player != null && !player.mayUseItemAt(pos, Direction.UP, context.getItemInHand())) {
                return Optional.of(Component.translatable("message.bribevan.imag_container_large.no_permission"));
            }
            if (!level.isUnobstructed(part, pos, collision)) {
                return Optional.of(Component.translatable("message.bribevan.imag_container_large.obstructed"));
            }
        }
        return Optional.empty();
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // canPlace covers only the clicked cell. The whole area is checked by checkPlacement
        // below.
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos origin = originFor(context.getClickedPos(), context.getHorizontalDirection());

        Optional<Component> problem = checkPlacement(level, origin, context);
        if (problem.isPresent()) {
            // The client runs the same check and fails too. Only the server sends the message, so
            // it appears once.
            if (!level.isClientSide && player != null) {
                player.displayClientMessage(problem.get(), true); //action bar: tell the player *why*
            }
            return InteractionResult.FAIL;
        }

        // The client stops here. All block changes, events and item use happen on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        //Capture a "before" snapshot for every cell the container will occupy, so the whole placement
        //can be undone if the place event is cancelled.
        List<BlockPos> positions = LargeImagContainerBlock.volume(origin);
        // Snapshots must be taken before place() below. Otherwise they record the new blocks, and
        // restoring undoes nothing.
        List<BlockSnapshot> snapshots = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
        }

        ImagContainerRegistry.LARGE_BLOCK.get().place(level, origin);

        //Fire the multi-block place event. A cancelled event means the blocks must not stand, so roll the
        //snapshotted blocks back. No place sound is played in that case.
        if (player != null && EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
            for (BlockSnapshot snapshot : snapshots) {
                snapshot.restore(Block.UPDATE_ALL);
            }
            // The item is not consumed here, so the rollback leaves the stack in hand.
            player.displayClientMessage(
                    Component.translatable("message.bribevan.imag_container_large.no_permission"), true);
            return InteractionResult.FAIL;
        }

        //Carry the stored fluid from the item into the origin's tank.
        if (level.getBlockEntity(origin) instanceof LargeImagContainerBlockEntity be) {
            be.applyComponentsFromItemStack(stack);
            be.setChanged();
            level.sendBlockUpdated(origin, be.getBlockState(), be.getBlockState(), Block.UPDATE_CLIENTS);
        }

        level.playSound(null, origin, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);

        // This runs last, after every failure path has returned, so the item is used up only for a
        // standing container.
        stack.consume(1, player);

        return InteractionResult.CONSUME;
    }
}
