/*
 * Holds one receiving energy buffer, sized from the DeveloperType of the block it belongs to, and
 * stores it under the "Energy" key of the entity's NBT.
 */
package com.bribevan.block;

import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The developer's origin cell: holds the energy buffer that development draws from. Capacity and
 * input rate come from the block's {@link DeveloperType}.
 */
public class DeveloperBlockEntity extends BlockEntity {

    private final ModEnergyStorage energy;

    public DeveloperBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEVELOPER.get(), pos, state);
        // The cast requires that this entity only ever sits in a DeveloperBlock; any other block
        // would throw here at construction.
        DeveloperType type = ((DeveloperBlock) state.getBlock()).getDeveloperType();
        // Passing setChanged lets the storage mark this entity dirty, so energy changes get
        // written on the next save.
        energy = ModEnergyStorage.receiver(type.energyCapacity(), type.energyBandwidth(), this::setChanged);
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Same key as in loadAdditional; the two must match or the stored energy is lost on
        // reload.
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.load(tag, "Energy", registries);
    }
}
