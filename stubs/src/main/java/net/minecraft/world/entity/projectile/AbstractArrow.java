// Stand-in for the host (Minecraft): an arrow with its base damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
    /**
     * Only the damage is saved here; Minecraft's arrow also saves its pickup rule, crit flag and
     * more.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putDouble("damage", baseDamage); }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("damage")) baseDamage = tag.getDouble("damage"); }
}
