// Stand-in for the host (Minecraft): an armour stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    /**
     * No marker check here; Minecraft never lets a marker stand be picked.
     */
    @Override public boolean isPickable() { return !isRemoved(); }
}
