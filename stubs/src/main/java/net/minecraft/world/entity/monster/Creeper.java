// Stand-in for the host (Minecraft): a creeper, which lightning charges (powers).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only the powered flag exists here, with no fuse, swelling or explosion; Minecraft also saves
 * Fuse, ExplosionRadius and ignited.
 */
public class Creeper extends Monster {
    public static final EntityDataAccessor<Boolean> DATA_IS_POWERED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_POWERED, false);
    }

    public boolean isPowered() { return entityData.get(DATA_IS_POWERED); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (isPowered()) tag.putBoolean("powered", true); }
    @Override
    public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); entityData.set(DATA_IS_POWERED, tag.getBoolean("powered")); }
}
