// Stand-in for the host (Minecraft): finds the entity a ray hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(margin).clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < best) { best = d; found = e; at = hit.get(); }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
}
