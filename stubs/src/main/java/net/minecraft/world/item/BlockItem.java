// Stand-in for the host (Minecraft): an item that places its block.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Item.BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        // Minecraft first fails when the block's feature flags are not enabled; this stub skips
        // that check.
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null || !placeBlock(ctx, state)) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        BlockState placed = level.getBlockState(ctx.getClickedPos());
        // Minecraft also applies the stack's block-state and block-entity data, plays the place
        // sound and emits a game event; this stub does none of these.
        if (placed.is(state.getBlock())) {
            BlockEntity be = level.getBlockEntity(ctx.getClickedPos());
            if (be != null) be.applyComponentsFromItemStack(stack);
            placed.getBlock().setPlacedBy(level, ctx.getClickedPos(), placed, ctx.getPlayer(), stack);
        }
        Player player = ctx.getPlayer();
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        // Minecraft also rejects a state that would collide with entities; this stub checks
        // survival only.
        return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
