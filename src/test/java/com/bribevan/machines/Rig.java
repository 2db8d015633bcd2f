package com.bribevan.machines;

import com.bribevan.Host;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A player at a floor of stone, placing, using and breaking blocks as the host's use path does. */
final class Rig {
    final ServerPlayer player = Host.freshPlayer();
    final ServerLevel level = Host.get().level;
    final BlockPos origin;

    Rig(int x, int z) {
        origin = new BlockPos(x, 64, z);
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) level.setBlockAndUpdate(origin.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        // South of the spot, looking north at it.
        player.moveTo(x + 0.5, 64, z + 3.5, 180, 0);
    }

    BlockPos at(int dx, int dy, int dz) {
        return origin.offset(dx, dy, dz);
    }

    /** Right-clicks the top of the block under pos with the item in hand: the host places it. */
    void place(ItemLike item, BlockPos pos) {
        place(new ItemStack(item), pos);
    }

    void place(ItemStack stack, BlockPos pos) {
        hold(stack);
        // Sneaking, so a machine below takes no use of its own.
        player.setShiftKeyDown(true);
        BlockPos below = pos.below();
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false));
        hold(ItemStack.EMPTY);
        player.setShiftKeyDown(false);
    }

    void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** Right-clicks the block with what is in hand, through the host's use path; the client screen follows. */
    AbstractContainerMenu use(BlockPos pos) {
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        Host.get().syncClient();
        return player.containerMenu;
    }

    /** What the open screen draws in one frame. */
    static String screenText() {
        return String.join("|", Host.get().mc.render(0, 0, 0).drawnText());
    }

    /** Puts the stack in the player's inventory and shift-clicks it into the open menu. */
    void shiftIn(ItemStack stack) {
        AbstractContainerMenu menu = player.containerMenu;
        player.getInventory().setItem(9, stack);
        for (int i = 0; i < menu.slots.size(); i++) {
            var s = menu.slots.get(i);
            if (s.container == player.getInventory() && s.getContainerSlot() == 9) {
                menu.clicked(i, 0, ClickType.QUICK_MOVE, player);
                return;
            }
        }
        throw new IllegalStateException("no inventory slot 9 in the menu");
    }

    /** Carries the stack onto a menu slot and right-clicks to lay one item down, as a player sorts a grid. */
    void putOne(int slot, ItemStack stack) {
        AbstractContainerMenu menu = player.containerMenu;
        menu.setCarried(stack);
        menu.clicked(slot, 1, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
    }

    void button(int id) {
        Host.get().mc.gameMode.handleInventoryButtonClick(player.containerMenu.containerId, id);
    }

    /** Breaks the block as the player in survival and returns the stacks that fell. */
    List<ItemStack> breakBlock(BlockPos pos) {
        player.gameMode.destroyBlock(pos);
        return drops(pos);
    }

    /** The stacks lying around the spot, picked up. */
    List<ItemStack> drops(BlockPos pos) {
        AABB box = new AABB(pos).inflate(4);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, box);
        drops.forEach(ItemEntity::discard);
        return drops.stream().map(ItemEntity::getItem).toList();
    }

    static int count(List<ItemStack> stacks, ItemLike item) {
        return stacks.stream().filter(s -> s.is(item.asItem())).mapToInt(ItemStack::getCount).sum();
    }
}
