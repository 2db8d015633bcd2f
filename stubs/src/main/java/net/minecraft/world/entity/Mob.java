// Stand-in for the host (Minecraft): a mob (no AI here); keeps its target.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    @Nullable private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return !isRemoved(); }
}
