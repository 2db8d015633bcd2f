// Stand-in for the host (Minecraft): a mob (no AI here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return !isRemoved(); }
}
