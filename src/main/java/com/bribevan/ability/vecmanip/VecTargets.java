/*
 * Links live entities to the plain rules in VecTargetsRules. classify gathers facts about an
 * entity, such as type tags, ownership, the processed mark and speed, and turns them into a
 * verdict. difficulty reads a per-type value from a data map, and inRange collects the affected
 * entities around a player. mark sets the attachment that isMarked reads, so marked entities are
 * later rejected as MARKED.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.registry.ModAttachments;
import com.bribevan.registry.ModDataMaps;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VecTargets {

    private VecTargets() {
    }

    /**
     * Types tagged here are never affected; AFFECTED_EXTRA lets non-projectile types count when
     * they are moving.
     */
    public static final net.minecraft.tags.TagKey<EntityType<?>> EXCLUDED = net.minecraft.tags.TagKey.create(
            net.minecraft.core.registries.Registries.ENTITY_TYPE,
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("bribevan", "vecmanip/excluded"));
    public static final net.minecraft.tags.TagKey<EntityType<?>> AFFECTED_EXTRA = net.minecraft.tags.TagKey.create(
            net.minecraft.core.registries.Registries.ENTITY_TYPE,
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("bribevan", "vecmanip/affected_extra"));

    /**
     * Difficulty is 0 unless the verdict is AFFECTED.
     */
    public record Affection(VecTargetsRules.Verdict verdict, float difficulty) {
        public boolean affected() {
            return verdict.affected();
        }
    }

    /**
     * A projectile counts as owned only when a player is given and is its owner; with a null
     * player, no projectile is treated as owned.
     */
    public static Affection classify(Entity entity, @Nullable Player player) {
        boolean ownProjectile = player != null && entity instanceof Projectile projectile
                && projectile.getOwner() == player;
        VecTargetsRules.Verdict verdict = VecTargetsRules.classify(new VecTargetsRules.Facts(
                entity instanceof LivingEntity,
                entity.getType().is(EXCLUDED),
                ownProjectile,
                isMarked(entity),
                entity.getDeltaMovement().lengthSqr(),
                entity instanceof net.minecraft.world.entity.projectile.Projectile,
                entity.getType().is(AFFECTED_EXTRA)));
        return new Affection(verdict, verdict.affected() ? difficulty(entity.getType()) : 0f);
    }

    /**
     * A type with no data-map entry gets the default 1.0; other values are clamped into 0.05 to
     * 10.
     */
    public static float difficulty(EntityType<?> type) {
        net.minecraft.core.Holder.Reference<EntityType<?>> holder = type.builtInRegistryHolder();
        ModDataMaps.VecDifficulty data = holder.getData(ModDataMaps.VECMANIP_DIFFICULTY);
        return VecTargetsRules.clampDifficulty(data == null ? null : data.difficulty());
    }

    public static boolean isMarked(Entity entity) {
        return entity.getExistingData(ModAttachments.VM_PROCESSED).orElse(false);
    }

    public static void mark(Entity entity) {
        entity.setData(ModAttachments.VM_PROCESSED, true);
    }

    /**
     * A cubic box filters candidates first, then the squared distance from the player's feet. With
     * radius 4, maxSqr is 16, so an entity 3 blocks along x and 3 along z (18) is inside the box
     * but outside the sphere. The player itself is excluded.
     */
    public static List<Entity> inRange(Player player, double radius) {
        Vec3 center = player.position();
        double maxSqr = radius * radius;
        AABB box = new AABB(center, center).inflate(radius);
        return player.level().getEntities(player, box,
                e -> e.position().distanceToSqr(center) <= maxSqr && classify(e, player).affected());
    }
}
