package com.bribevan.foundry;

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
 * Geometry, placement checks and building for the Smelting Foundry's four-block structure
 * (a 2×2 wall: the controller, the block to its right, and the two blocks above them).
 */
public final class SmeltingFoundryStructure {

    private SmeltingFoundryStructure() {}

    /** The direction to the controller's right when viewed from the front. */
    public static Direction right(Direction facing) {
        // Counter-clockwise of the facing is the viewer's right. A controller facing NORTH is seen
        // from the north, so its right is WEST.
        return facing.getCounterClockWise();
    }

    /**
     * Absolute world position of part slot {@code slot}, given the controller's position and
     * {@code facing}.
     *
     * <pre>
     *   1: controller.relative(right(facing))
     *   2: controller.above()
     *   3: controller.relative(right(facing)).above()
     * </pre>
     */
    public static BlockPos offset(BlockPos controller, Direction facing, int slot) {
        // Bit 0 of the slot picks the right-hand column and bit 1 the upper row. Slot 3 (binary
        // 11) is right and up; slot 0 is the controller itself.
        BlockPos pos = (slot & 1) != 0 ? controller.relative(right(facing)) : controller;
        return slot >= 2 ? pos.above() : pos;
    }

    /** Inverse of {@link #offset}: given any one part (including the controller), its controller. */
    public static BlockPos controllerFrom(BlockPos part, Direction facing, int slot) {
        // Reverses offset bit for bit, so controllerFrom(offset(c, f, s), f, s) returns c for
        // every slot 0–3.
        BlockPos pos = (slot & 1) != 0 ? part.relative(right(facing).getOpposite()) : part;
        return slot >= 2 ? pos.below() : pos;
    }

    /** All four world positions of a structure anchored at {@code controller}, controller first. */
    public static List<BlockPos> volume(BlockPos controller, Direction facing) {
        List<BlockPos> volume = new ArrayList<>(4);
        // Index equals slot number; build relies on volume.get(slot) matching the slot.
        for (int slot = 0; slot < 4; slot++) volume.add(offset(controller, facing, slot));
        return volume;
    }

    /**
     * Reason the structure cannot be built at the placement (no player, a part outside the world,
     * occupied, protected or obstructed), or empty when every part has room. Checked before building
     * so nothing is ever half-placed.
     */
    public static Optional<Component> checkPlacement(Level level, BlockPos controller, Direction facing,
                                                     @Nullable Player player, ItemStack stack) {
        // The permission and obstruction checks below both need a player, so placement without one
        // is refused.
        if (player == null) {
            return Optional.of(Component.translatable("message.bribevan.smelting_foundry.no_player"));
        }
        // All four positions, the controller's included, are tested against the part block's
        // default collision shape.
        BlockState partState = SmeltingFoundryRegistry.PART.get().defaultBlockState();
        CollisionContext collisionContext = CollisionContext.of(player);
        for (BlockPos pos : volume(controller, facing)) {
            // Only the first failing position and check is reported.
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return Optional.of(Component.translatable("message.bribevan.smelting_foundry.outside_world"));
            }
            if (!level.getBlockState(pos).canBeReplaced()) {
                return Optional.of(Component.translatable("message.bribevan.smelting_foundry.no_space"));
            }
            if (!player.mayUseItemAt(pos, Direction.UP, stack)) {
                return Optional.of(Component.translatable("message.bribevan.smelting_foundry.no_permission"));
            }
            if (!level.isUnobstructed(partState, pos, collisionContext)) {
                return Optional.of(Component.translatable("message.bribevan.smelting_foundry.obstructed"));
            }
        }
        return Optional.empty();
    }

    /**
     * Places all four blocks (controller first) with full block updates, then fires
     * {@code EventHooks.onMultiBlockPlace} so protection mods veto the whole structure, rolling the
     * world back if they do. Assumes {@link #checkPlacement} already passed.
     */
    public static boolean build(Level level, BlockPos controller, Direction facing, Player player) {
        List<BlockPos> volume = volume(controller, facing);
        // Snapshots are taken before any block changes, so restoring them brings back what stood
        // there.
        List<BlockSnapshot> snapshots = new ArrayList<>(volume.size());
        for (BlockPos pos : volume) {
            snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
        }
        // The controller is placed first, so it already exists when the parts are set and fire
        // their neighbour updates.
        level.setBlock(controller,
                SmeltingFoundryRegistry.CONTROLLER.get().defaultBlockState().setValue(SmeltingFoundryBlock.FACING, facing),
                Block.UPDATE_ALL);
        for (int slot = 1; slot < 4; slot++) {
            level.setBlock(volume.get(slot), SmeltingFoundryPartBlock.stateFor(facing, slot), Block.UPDATE_ALL);
        }
        // True means the placement was cancelled. Every position, controller included, is put back
        // and false is returned.
        if (EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
            for (BlockSnapshot snapshot : snapshots) snapshot.restore(Block.UPDATE_ALL);
            return false;
        }
        return true;
    }
}
