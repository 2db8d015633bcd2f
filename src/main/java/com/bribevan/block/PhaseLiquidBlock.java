package com.bribevan.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * The phase liquid in the world. A survival player cannot scoop it with a bucket (the matter unit
 * collects it instead); creative players and automation (no player) can.
 */
public class PhaseLiquidBlock extends LiquidBlock {

    public PhaseLiquidBlock(FlowingFluid fluid, Properties properties) {
        super(fluid, properties);
    }

    @Override
    public ItemStack pickupBlock(@Nullable Player player, LevelAccessor level, BlockPos pos, BlockState state) {
        if (player != null && !player.isCreative()) {
            return ItemStack.EMPTY;
        }
        return super.pickupBlock(player, level, pos, state);
    }
}
