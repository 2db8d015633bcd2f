package com.bribevan.imagcontainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

// Stores phase liquid directly on this container's BE.
public class ImagContainerBlockEntity extends PhaseTankBlockEntity {

    public static final int CAPACITY = 50_000;

    /**
     * Number of fill steps synced to clients. For example, 25,000 of the 50,000 capacity is step
     * 48 of 96.
     */
    public static final int LEVEL_STEPS = 96;

    public ImagContainerBlockEntity(BlockPos pos, BlockState state) {
        super(ImagContainerRegistry.BLOCK_ENTITY.get(), pos, state, CAPACITY, LEVEL_STEPS);
    }

    //Fill level of an amount against this container's capacity and steps.
    public static int levelOf(int amount) {
        return levelOf(amount, CAPACITY, LEVEL_STEPS);
    }
}
