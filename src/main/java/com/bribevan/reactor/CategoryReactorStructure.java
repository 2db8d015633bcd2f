package com.bribevan.reactor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The shared structure rules of the 3x3x3 reactor volume, with the controller at its centre.
 */
public final class CategoryReactorStructure {
    private CategoryReactorStructure() {
    }

    /** The controller sits one block above the base, at the centre of the volume. */
    public static BlockPos controllerFromBase(BlockPos base) {
        // The base is the bottom-centre cell, so the volume spans from base.y to base.y + 2.
        return base.above();
    }

    /** Every position of the volume: controller first, then the other 26 in a deterministic order. */
    public static List<BlockPos> volume(BlockPos controller) {
        // The controller goes first so that build places it, and restores it, before any part.
        List<BlockPos> positions = new ArrayList<>(27);
        positions.add(controller);
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        positions.add(controller.offset(dx, dy, dz));
                    }
                }
            }
        }
        return positions;
    }

    /** Glass sits at the four side centres of the middle layer. */
    public static boolean isGlass(int dx, int dy, int dz) {
        // Exactly one of dx and dz is zero. (1,0,0) is glass, the corner (1,0,1) is not, and the
        // centre (0,0,0) is the controller.
        return dy == 0 && (dx == 0) != (dz == 0);
    }

    /**
     * Verifies every cell of the volume is buildable (in world, replaceable, permitted, unobstructed). Returns the
     * first refusal reason, or empty when all 27 cells pass.
     */
    public static Optional<Component> checkPlacement(Level level, BlockPos base, @Nullable Player player, ItemStack stack) {
        // The permission and collision checks both need a player, so placement is refused without
        // one.
        if (player == null) {
            return Optional.of(Component.translatable("message.bribevan.category_reactor.no_player"));
        }
        BlockState partState = CategoryReactorRegistry.PART.get().defaultBlockState();
        // Using the player's collision context means the player's own hitbox counts as an
        // obstruction.
        CollisionContext collision = CollisionContext.of(player);
        // The check stops at the first failing cell. The order of the tests decides which message
        // is shown.
        for (BlockPos pos : volume(controllerFromBase(base))) {
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return Optional.of(Component.translatable("message.bribevan.category_reactor.outside_world"));
            }
            if (!level.getBlockState(pos).canBeReplaced()) {
                return Optional.of(Component.translatable("message.bribevan.category_reactor.no_space"));
            }
            if (!player.mayUseItemAt(pos, Direction.UP, stack)) {
                return Optional.of(Component.translatable("message.bribevan.category_reactor.no_permission"));
            }
            if (!level.isUnobstructed(partState, pos, collision)) {
                return Optional.of(Component.translatable("message.bribevan.category_reactor.obstructed"));
            }
        }
        return Optional.empty();
    }

    /**
     * Places the controller and all parts, then fires the multiblock place event; a cancelled build restores the
     * snapshots taken beforehand.
     *
     * @return whether the build went through
     */
    public static boolean build(Level level, BlockPos base, Player player) {
        BlockPos controller = controllerFromBase(base);
        List<BlockPos> positions = volume(controller);

        // Snapshots are taken before any setBlock, so a restore brings back the blocks that were
        // there before.
        List<BlockSnapshot> snapshots = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
        }

        // Placing the controller first means each part can find the controller's block entity as
        // soon as the part is set.
        level.setBlock(controller, CategoryReactorRegistry.CONTROLLER.get().defaultBlockState(), Block.UPDATE_ALL);
        for (BlockPos pos : positions) {
            if (!pos.equals(controller)) {
                // Each offset is -1..1, as stateFor requires.
                level.setBlock(pos, CategoryReactorPartBlock.stateFor(
                        pos.getX() - controller.getX(),
                        pos.getY() - controller.getY(),
                        pos.getZ() - controller.getZ()), Block.UPDATE_ALL);
            }
        }

        // True means the event was cancelled. Snapshots restore in volume order with the
        // controller first, so the parts removed afterwards find no controller and do not destroy
        // anything further.
        if (EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
            for (BlockSnapshot snapshot : snapshots) {
                snapshot.restore(Block.UPDATE_ALL);
            }
            return false;
        }
        return true;
    }
}
