// Stand-in for the host (Minecraft): a large fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends AbstractHurtingProjectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }
}
