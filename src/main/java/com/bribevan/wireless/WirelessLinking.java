package com.bribevan.wireless;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Which block a link made at a position is stored under. */
public final class WirelessLinking {
    /** How far from a part the entity of its multiblock is looked for. */
    private static final int PART_REACH = 2;

    private WirelessLinking() {}

    /**
     * The position a link at {@code pos} belongs to: a block with an energy capability is itself,
     * a part of a multiblock is the block entity whose energy it exposes (its controller or
     * origin). Nodes, matrices, air and blocks without energy give null.
     */
    @Nullable
    public static BlockPos linkTarget(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return null;
        }
        Block block = level.getBlockState(pos).getBlock();
        if (block instanceof NodeBlock || block instanceof MatrixBlock) {
            return null;
        }
        IEnergyStorage energy = energy(level, pos);
        if (energy == null) {
            return null;
        }
        if (level.getBlockEntity(pos) != null) {
            return pos.immutable();
        }
        // Parts carry no entity of their own; their capability is the one of a nearby entity.
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-PART_REACH, -PART_REACH, -PART_REACH),
                pos.offset(PART_REACH, PART_REACH, PART_REACH))) {
            if (level.isLoaded(near) && level.getBlockEntity(near) != null && energy(level, near) == energy) {
                return near.immutable();
            }
        }
        return pos.immutable();
    }

    @Nullable
    static IEnergyStorage energy(Level level, BlockPos pos) {
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
    }
}
