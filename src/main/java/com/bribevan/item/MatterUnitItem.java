package com.bribevan.item;

import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A one-bucket tank for phase liquid. The empty unit collects the source block looked at; the
 * filled unit places a source against the face looked at. Either way the unit turns into the other
 * variant.
 */
public class MatterUnitItem extends Item {

    private final boolean filled;

    public MatterUnitItem(boolean filled, Properties properties) {
        super(properties);
        this.filled = filled;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player,
                filled ? ClipContext.Fluid.NONE : ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        BlockPos target = filled ? hit.getBlockPos().relative(hit.getDirection()) : hit.getBlockPos();
        if (!level.mayInteract(player, hit.getBlockPos()) || !player.mayUseItemAt(target, hit.getDirection(), stack)) {
            return InteractionResultHolder.fail(stack);
        }
        boolean done = filled ? place(level, target) : collect(level, target);
        if (!done) {
            return InteractionResultHolder.fail(stack);
        }
        ItemStack other = new ItemStack(filled ? ModItems.MATTER_UNIT.get() : ModItems.MATTER_UNIT_PHASE_LIQUID.get());
        return InteractionResultHolder.sidedSuccess(ItemUtils.createFilledResult(stack, player, other), level.isClientSide());
    }

    /** Removes a phase-liquid source at {@code pos}; false if there is none. */
    public static boolean collect(Level level, BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        if (!fluid.isSource() || !fluid.is(ModFluids.PHASE_LIQUID.get())) {
            return false;
        }
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Puts a phase-liquid source at {@code pos} if the block there is replaceable and holds no source. */
    public static boolean place(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.canBeReplaced() || state.getFluidState().isSource()) {
            return false;
        }
        return level.setBlock(pos, ModBlocks.PHASE_LIQUID.get().defaultBlockState(), Block.UPDATE_ALL);
    }
}
