// Stand-in for the host (Minecraft): one hit box of a multi-part boss; hurting it hurts the parent.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class EnderDragonPart extends Entity {
    public final Entity parentMob;
    public final String name;

    public EnderDragonPart(Entity parent, String name) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
        this.name = name;
    }

    @Override public boolean isPickable() { return true; }
    /**
     * Passes the full amount on; Minecraft's dragon cuts the damage when the part hit is not the
     * head.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source) && parentMob.hurt(source, amount); }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
