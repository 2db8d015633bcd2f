// Stand-in for the host (Minecraft): an explosion that breaks blocks in its radius and hurts entities near it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, getIndirectSourceEntity());
        this.calculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x; this.y = y; this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public List<BlockPos> getToBlow() { return toBlow; }
    @Nullable
    public Entity getDirectSourceEntity() { return source; }
    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    // Picks the blocks within the radius that the calculator lets break, then hurts and pushes the entities in reach.
    public void explode() {
        // Blocks whose centres lie inside the radius go to the calculator with the full radius as
        // power, while Minecraft casts rays that weaken at each block by its resistance, so sturdy
        // blocks shield those behind them.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = c.offset(dx, dy, dz);
            if (Vec3.atCenterOf(p).distanceToSqr(x, y, z) > radius * radius) continue;
            BlockState state = level.getBlockState(p);
            if (calculator.shouldBlockExplode(this, level, p, state, radius)) toBlow.add(p);
        }
        double reach = radius * 2.0;
        List<Entity> hit = level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.distanceToSqr(center()) <= reach * reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            if (calculator.shouldDamageEntity(this, e)) e.hurt(damageSource, calculator.getEntityDamageAmount(this, e));
            Vec3 away = e.position().subtract(center());
            // The push falls off with distance only, while Minecraft also scales it by how much of
            // the entity the blast reaches.
            double impact = (1.0 - Math.sqrt(e.distanceToSqr(center())) / reach) * calculator.getKnockbackMultiplier(e);
            if (away.lengthSqr() > 1.0E-8) e.setDeltaMovement(e.getDeltaMovement().add(away.normalize().scale(impact)));
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        // Only blocks change here: the fire flag and spawnParticles go unused and no sound plays,
        // unlike Minecraft.
        if (blockInteraction == BlockInteraction.KEEP) return;
        for (BlockPos p : toBlow) {
            if (!level.getBlockState(p).isAir()) level.destroyBlock(p, blockInteraction == BlockInteraction.DESTROY, source);
        }
    }

    public enum BlockInteraction { KEEP, DESTROY }
}
