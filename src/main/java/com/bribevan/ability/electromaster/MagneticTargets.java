/*
 * Sorts hit results into MagMovementRules.HitKind values using three block and entity-type tags in
 * the bribevan namespace. It also runs a view-line trace that returns the nearer of a block or an
 * entity. MagMovementSkill calls trace first and then classify on the result. The entity pass is
 * limited by the block hit, so entities beyond a solid block never win.
 */
package com.bribevan.ability.electromaster;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 磁场操作的目标分类与瞄准命中检测 —— 集中 tag 与实体射线。
 *
 * <p>方块分类先判 {@code magnetic_blocks}，再判 {@code weak_magnetic_blocks}；
 * {@code magnetic_entities} 标签决定实体是否磁性。</p>
 *
 * <p>实体瞄准只查视线路径周边的 AABB，取沿视线最近的命中（先判起点是否在盒内，再做线段裁剪）。</p>
 */
public final class MagneticTargets {

    /** 磁性方块。 */
    public static final TagKey<Block> MAGNETIC_BLOCKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("bribevan", "magnetic_blocks"));
    /** 弱磁性方块。 */
    public static final TagKey<Block> WEAK_MAGNETIC_BLOCKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("bribevan", "weak_magnetic_blocks"));
    /** 磁性实体类型。 */
    public static final TagKey<EntityType<?>> MAGNETIC_ENTITIES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("bribevan", "magnetic_entities"));

    /** 实体命中膨胀：准心扫过实体周边即可判中。 */
    private static final double ENTITY_INFLATE = 0.3;

    /**
     * A static-only holder that is never instantiated.
     */
    private MagneticTargets() {}

    /** 方块命中分类：磁性优先于弱磁性，其余为非磁性。 */
    public static MagMovementRules.HitKind classify(BlockState state) {
        // A block carrying both tags counts as MAGNETIC_BLOCK, because the stronger tag is checked
        // first.
        if (state.is(MAGNETIC_BLOCKS)) return MagMovementRules.HitKind.MAGNETIC_BLOCK;
        if (state.is(WEAK_MAGNETIC_BLOCKS)) return MagMovementRules.HitKind.WEAK_MAGNETIC_BLOCK;
        return MagMovementRules.HitKind.NON_MAGNETIC;
    }

    /** 实体是否磁性（由 {@code magnetic_entities} 标签控制）。 */
    public static boolean isMagnetic(Entity entity) {
        // Decided per entity type, so every entity of one type gets the same answer.
        return entity.getType().is(MAGNETIC_ENTITIES);
    }

    /** 将任意 {@link HitResult} 分类：实体按磁性标签；方块命中按方块分类；否则 NONE。 */
    public static MagMovementRules.HitKind classify(Level level, HitResult hit) {
        // An entity hit never yields NONE; a non-tagged entity is NON_MAGNETIC.
        if (hit instanceof EntityHitResult entityHit) {
            return isMagnetic(entityHit.getEntity())
                    ? MagMovementRules.HitKind.MAGNETIC_ENTITY : MagMovementRules.HitKind.NON_MAGNETIC;
        }
        // The type check excludes the miss results that clip returns, so a trace into open air
        // falls through to NONE.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return classify(level.getBlockState(blockHit.getBlockPos()));
        }
        return MagMovementRules.HitKind.NONE;
    }

    /**
     * 沿视线瞄准：取方块与实体中沿视线更近者（命中点在方块之前才算命中实体）。
     */
    public static HitResult trace(Player player, float range) {
        Level level = player.level();
        Vec3 start = player.getEyePosition();
        // The view vector has unit length, so delta is exactly range long; for example, looking
        // straight down with range 25 gives (0,-25,0).
        Vec3 delta = player.getViewVector(1.0F).scale(range);
        Vec3 end = start.add(delta);

        // Uses outline shapes and ignores fluids, so water and lava do not stop the aim.
        BlockHitResult blockHit = level.clip(new ClipContext(start, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The block hit point, or the far end on a miss, bounds the entity search, so an entity
        // counts only if it lies in front of the block.
        Vec3 limit = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        // Distances stay squared throughout; comparisons are unaffected, and no square roots are
        // taken.
        double bestDist = start.distanceToSqr(limit);

        Entity bestEntity = null;
        Vec3 bestPos = null;
        // A broad box along the whole view segment; each candidate gets an exact segment test
        // below, and getEntities leaves out the player.
        AABB search = player.getBoundingBox().expandTowards(delta).inflate(1.3);
        for (Entity entity : level.getEntities(player, search, MagneticTargets::isTraceable)) {
            AABB box = entity.getBoundingBox().inflate(ENTITY_INFLATE);
            // The eye already sits inside this entity's inflated box, so no segment test can find
            // an entry point.
            if (box.contains(start)) {
                // 已在实体内部：视为距离 0（多个重叠盒同为 0 → 先判者胜）
                if (bestEntity == null || bestDist > 0) {
                    bestEntity = entity;
                    bestPos = start;
                    bestDist = 0;
                }
                continue;
            }
            // Returns the first point where the segment from the eye to the limit enters the box,
            // if there is one.
            Optional<Vec3> clip = box.clip(start, limit);
            if (clip.isPresent()) {
                double dist = start.distanceToSqr(clip.get());
                // Later entities must be strictly closer, but the first entity may tie the block,
                // so one whose box meets the block hit point exactly still beats the block.
                if (dist < bestDist || (bestEntity == null && dist <= bestDist)) {
                    bestEntity = entity;
                    bestPos = clip.get();
                    bestDist = dist;
                }
            }
        }
        // With no entity found this returns the block result, which may be a MISS.
        if (bestEntity != null) return new EntityHitResult(bestEntity, bestPos);
        return blockHit;
    }

    /** 可被瞄准的实体：存活、可被拾取、非旁观。 */
    private static boolean isTraceable(Entity entity) {
        // Spectators, dead entities and entities that cannot be picked are never aimed at.
        return entity.isAlive() && entity.isPickable() && !entity.isSpectator();
    }
}
