// Stand-in for the host (Minecraft): the hopper's five slots; every 8 ticks it pushes one item into the block it faces.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Unlike Minecraft's hopper, this stub only pushes items. It never pulls from the container above,
 * never collects dropped items, and its slots are not saved.
 */
public class HopperBlockEntity extends BaseContainerBlockEntity {
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0) return;
        hopper.cooldown = 0;
        Direction facing = state.getValue(HopperBlock.FACING);
        IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(facing), facing.getOpposite());
        if (target == null) return;
        for (int i = 0; i < hopper.getContainerSize(); i++) {
            ItemStack stack = hopper.getItem(i);
            if (stack.isEmpty()) continue;
            for (int slot = 0; slot < target.getSlots(); slot++) {
                if (target.insertItem(slot, stack.copyWithCount(1), false).isEmpty()) {
                    stack.shrink(1);
                    hopper.setChanged();
                    hopper.cooldown = 8;
                    return;
                }
            }
        }
    }
}
