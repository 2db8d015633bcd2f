/*
 * Turns the block's ENABLED state into an energy source: each server tick an enabled engine
 * refills its buffer to CAPACITY and pushes up to OUTPUT to its neighbours, while a disabled one
 * empties it. The capability getter follows the same state, exposing the storage only while
 * enabled.
 */
package com.bribevan.block;

import com.bribevan.energy.EnergyPush;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Cat engine: while enabled it keeps its buffer full and pushes energy to its neighbours.
 */
public class CatEngineBlockEntity extends BlockEntity {

    public static final int CAPACITY = 2_000;
    public static final int OUTPUT = 500;

    private final ModEnergyStorage energy = ModEnergyStorage.provider(CAPACITY, OUTPUT, () -> {});

    /** Animation state. */
    public double animSeconds;
    public long animLastNanos;

    public CatEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CAT_ENGINE.get(), pos, state);
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public IEnergyStorage getEnergyCapability() {
        return getBlockState().getValue(CatEngineBlock.ENABLED) ? energy : null;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CatEngineBlockEntity be) {
        if (!state.getValue(CatEngineBlock.ENABLED)) {
            // Emptying the buffer while disabled leaves no stored energy behind.
            be.energy.setEnergy(0);
            return;
        }
        // Refilling before each push means every push starts from a full buffer, e.g. 2000 stored
        // against the 500 cap.
        be.energy.setEnergy(CAPACITY);
        EnergyPush.toNeighbors(level, pos, be.energy, OUTPUT);
    }
}
