// Stand-in for the host (Minecraft): decides what an explosion breaks and whom it hurts, and how much.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }

    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }

    // Full damage at the centre falling linearly to none at twice the radius.
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        double reach = explosion.radius() * 2.0F;
        double dist = Math.sqrt(entity.distanceToSqr(explosion.center())) / reach;
        if (dist > 1.0) return 0.0F;
        double impact = 1.0 - dist;
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, float power) {
        return !state.isAir() && state.getBlock().getExplosionResistance() < power * 10.0F;
    }
}
