// Stand-in for the host (Minecraft): a boat (no water physics here).
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return true; }
    /**
     * Minecraft also refuses passengers while the boat's eyes are under water; this stub checks
     * only the count.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 2; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
