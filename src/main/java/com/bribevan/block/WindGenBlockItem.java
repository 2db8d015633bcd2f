package com.bribevan.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places every part of a multi-block generator in one click.
 *
 * <p>Instead of setting only the clicked cell, the item hands placement to the block, which writes
 * all of its parts itself.
 */
public class WindGenBlockItem extends BlockItem {

    /**
     * A block that places more than the one cell a plain {@link BlockItem} would place for it.
     */
    public interface PartPlacer {

        /**
         * Writes every part of the structure, the controller at {@code origin} included, using the
         * state chosen for placement.
         */
        void placeParts(Level level, BlockPos origin, BlockState controller);
    }

    /**
     * The bound makes sure the PartPlacer cast in placeBlock always succeeds.
     */
    public <B extends Block & PartPlacer> WindGenBlockItem(B block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState placedState) {
        // The block writes the whole structure, including the clicked cell.
        ((PartPlacer) getBlock()).placeParts(context.getLevel(), context.getClickedPos(), placedState);
        // BlockItem only reaches this call once getStateForPlacement has returned a state.
        // Returning true lets it finish its usual steps after placement.
        return true;
    }
}
