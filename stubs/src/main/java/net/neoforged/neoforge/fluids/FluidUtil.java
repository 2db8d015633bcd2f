// Stand-in for NeoForge: moving fluid between item containers, handlers and the level.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

public final class FluidUtil {
    private FluidUtil() {
    }

    // The fluid handler of one item of the stack (a copy): the item's capability, or the bucket wrapper.
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        ItemStack one = stack.copyWithCount(1);
        IFluidHandlerItem handler = one.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null && one.getItem() instanceof BucketItem) handler = new FluidBucketWrapper(one);
        return Optional.ofNullable(handler);
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        return getFluidHandler(container).map(h -> h.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE)).filter(f -> !f.isEmpty());
    }

    /**
     * On a real transfer this returns the amount drained from the source. NeoForge instead returns
     * the amount the destination accepted in the executing fill.
     */
    public static FluidStack tryFluidTransfer(IFluidHandler dest, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack drainable = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int fillable = dest.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack drained = source.drain(drainable.copyWithAmount(fillable), IFluidHandler.FluidAction.SIMULATE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        if (!doTransfer) return drained;
        drained = source.drain(drained, IFluidHandler.FluidAction.EXECUTE);
        dest.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        return drained;
    }

    public static FluidStack tryFluidTransfer(IFluidHandler dest, IFluidHandler source, FluidStack resource, boolean doTransfer) {
        FluidStack drainable = source.drain(resource, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, drainable)) return FluidStack.EMPTY;
        return tryFluidTransfer(dest, source, drainable.getAmount(), doTransfer);
    }

    /**
     * The player argument is ignored in this stub. NeoForge plays a fill sound here, and an empty
     * sound in tryEmptyContainer, when a player is given and the action is performed.
     */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, @Nullable Player player, boolean doFill) {
        // On a one-item copy, which is filled even when only simulating, so the result is the container after.
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            FluidStack moved = tryFluidTransfer(handler, fluidSource, maxAmount, doFill);
            if (!moved.isEmpty() && !doFill) handler.fill(moved, IFluidHandler.FluidAction.EXECUTE);
            return moved.isEmpty() ? FluidActionResult.FAILURE : new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, @Nullable Player player, boolean doDrain) {
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, doDrain);
            if (!moved.isEmpty() && !doDrain) handler.drain(moved, IFluidHandler.FluidAction.EXECUTE);
            return moved.isEmpty() ? FluidActionResult.FAILURE : new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    // Fills the container from a source block of fluid at the position, removing that block.
    public static FluidActionResult tryPickUpFluid(ItemStack emptyContainer, @Nullable Player player, Level level, BlockPos pos, Direction side) {
        // Player and side are ignored, and the block is simply replaced with air. NeoForge picks
        // the fluid up through the block's own bucket-pickup handling instead.
        if (emptyContainer.isEmpty() || level == null || pos == null) return FluidActionResult.FAILURE;
        FluidState state = level.getFluidState(pos);
        if (state.isEmpty() || !state.isSource()) return FluidActionResult.FAILURE;
        FluidStack source = new FluidStack(state.getType(), FluidType.BUCKET_VOLUME);
        return getFluidHandler(emptyContainer).map(handler -> {
            if (handler.fill(source, IFluidHandler.FluidAction.SIMULATE) != FluidType.BUCKET_VOLUME) return FluidActionResult.FAILURE;
            handler.fill(source, IFluidHandler.FluidAction.EXECUTE);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        FluidActionResult result = tryFillContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) result = tryEmptyContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) return false;
        if (held.getCount() == 1 && !player.hasInfiniteMaterials()) {
            player.setItemInHand(hand, result.getResult());
        } else {
            if (!player.hasInfiniteMaterials()) held.shrink(1);
            if (!player.getInventory().add(result.getResult())) player.drop(result.getResult(), false);
        }
        return true;
    }
}
