// Stand-in for the host (Minecraft): a bucket holding one fluid (or none) that picks up and places source blocks.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getFluid() {
        return content;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player, content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
        // Minecraft also fails unless the player may interact here and use the item at the
        // neighbour; this stub checks neither.
        BlockPos pos = hit.getBlockPos();
        if (content == Fluids.EMPTY) {
            // The block gives its liquid up, or refuses it.
            BlockState state = level.getBlockState(pos);
            ItemStack filled = state.getBlock() instanceof BucketPickup pickup ? pickup.pickupBlock(player, level, pos, state) : ItemStack.EMPTY;
            if (filled.isEmpty()) return InteractionResultHolder.fail(stack);
            return InteractionResultHolder.sidedSuccess(ItemUtils.createFilledResult(stack, player, filled), level.isClientSide());
        }
        // Minecraft targets the hit block only for water into a liquid container and otherwise the
        // neighbour; here any replaceable hit block is used.
        BlockPos target = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
        if (!emptyContents(player, level, target, hit, stack)) return InteractionResultHolder.fail(stack);
        ItemStack empty = player.hasInfiniteMaterials() ? stack : new ItemStack(Items.BUCKET);
        return InteractionResultHolder.sidedSuccess(empty, level.isClientSide());
    }

    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hitResult, @Nullable ItemStack container) {
        if (content == Fluids.EMPTY) return false;
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !state.canBeReplaced()) {
            return hitResult != null && emptyContents(player, level, hitResult.getBlockPos().relative(hitResult.getDirection()), null, container);
        }
        // Unlike Minecraft, water does not evaporate in ultrawarm dimensions and no sound plays.
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }
}
