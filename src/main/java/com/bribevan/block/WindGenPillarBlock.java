package com.bribevan.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A pillar of the wind generator column, between the base and the head. It holds nothing; the base
 * and the head count the pillars when they scan the column.
 */
public class WindGenPillarBlock extends Block {

    public static final MapCodec<WindGenPillarBlock> CODEC = simpleCodec(WindGenPillarBlock::new);

    public WindGenPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
