/*
 * Large container tank that passes a capacity of 500,000 and 160 level steps to
 * PhaseTankBlockEntity; for example, 250,000 stored gives level 80.
 */
package com.bribevan.imagcontainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

// Owns only a fluid tank; see PhaseTankBlockEntity.
public class LargeImagContainerBlockEntity extends PhaseTankBlockEntity {

    public static final int CAPACITY = 500_000;

    public static final int LEVEL_STEPS = 160;

    public LargeImagContainerBlockEntity(BlockPos pos, BlockState state) {
        super(ImagContainerRegistry.LARGE_BLOCK_ENTITY.get(), pos, state, CAPACITY, LEVEL_STEPS);
    }
}
