/*
 * Places a whole developer from its item: the clicked position and the state's FACING go to
 * DeveloperBlock.place.
 */
package com.bribevan.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

public class DeveloperBlockItem extends BlockItem {
    private final DeveloperBlock developerBlock;

    public DeveloperBlockItem(DeveloperBlock block, Item.Properties properties) {
        super(block, properties);
        this.developerBlock = block;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // FACING comes from the placement state, so every cell shares the direction that placement
        // chose.
        developerBlock.place(context.getLevel(), context.getClickedPos(),
                state.getValue(DeveloperBlock.FACING));
        return true;
    }
}
