// Stand-in for the host (Minecraft): a projectile with an owner; flies by its motion each tick.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID == null) return null;
        // Here the owner is looked up on any level; Minecraft looks the owner up by UUID only on a
        // server level and otherwise returns null.
        cachedOwner = level().getEntity(ownerUUID);
        return cachedOwner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize().add(
                random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy))
                .scale(velocity);
        setDeltaMovement(motion);
        double h = motion.horizontalDistance();
        setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(motion.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override public boolean isPickable() { return false; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Only the owner is saved here; Minecraft also saves flags such as LeftOwner and HasBeenShot.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner"); }
}
