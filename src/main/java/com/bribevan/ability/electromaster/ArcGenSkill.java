package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.registry.ModDamageTypes;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Arc Generator. Pressing the key fires a single electric beam along the aim ray from the eye:
 * the beam hits the nearest entity whose inflated hitbox it intersects, otherwise a block; its
 * reach grows with mastery.
 */
public class ArcGenSkill extends Skill {
    /** The beam effect's channel and payload key. */
    public static final String EFFECT_CHANNEL = "effect";
    public static final String EFFECT_RANGE_KEY = "range";
    /** Friendly fire: the beam may harm players; servers may veto it. */
    private static final boolean ATTACK_PLAYER = true;

    public ArcGenSkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ArcGenContext(player, this);
    }

    /**
     * Traces the beam from the player's eye along the look direction - water source blocks stop
     * the block trace - and returns the nearest entity hit, otherwise the block trace result.
     * Entity hitboxes are inflated for forgiving aim, and a ray that starts inside a box counts
     * as distance zero.
     */
    public static HitResult trace(Player player, float range) {
        // Water stops the ray, so a beam aimed at water reports that block and the block handler
        // can detect water and roll the fish drop.
        return trace(player, range, ClipContext.Fluid.WATER);
    }

    /** As {@link #trace(Player, float)}, but with the fluid handling chosen by the caller. */
    public static HitResult trace(Player player, float range, ClipContext.Fluid fluids) {
        Level level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 delta = player.getViewVector(1.0F).scale(range);
        Vec3 end = start.add(delta);

        BlockHitResult blockHit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, fluids, player));
        // On a miss the full reach bounds the entity search; otherwise the block hit point does.
        Vec3 limit = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();

        // Distances are squared throughout. Starting at the limit means an entity is only taken if
        // it is no farther than the block hit.
        double bestDist = start.distanceToSqr(limit);
        Entity bestEntity = null;
        Vec3 bestPos = null;
        // entities are only considered up to the block hit; a box containing the eye counts as
        // a hit at distance zero.
        AABB search = player.getBoundingBox().expandTowards(delta).inflate(1.0 + ArcGenRules.ENTITY_HITBOX_INFLATE);
        for (Entity entity : level.getEntities(player, search, ArcGenSkill::isTargetable)) {
            AABB box = entity.getBoundingBox().inflate(ArcGenRules.ENTITY_HITBOX_INFLATE);
            if (box.contains(start)) {
                // The first containing entity found keeps distance zero; later containing entities
                // do not replace it.
                if (bestEntity == null || bestDist > 0.0) {
                    bestEntity = entity;
                    bestPos = start;
                    bestDist = 0.0;
                }
                continue;
            }

            Optional<Vec3> clip = box.clip(start, limit);
            if (clip.isPresent()) {
                double dist = start.distanceToSqr(clip.get());
                // The <= applies only while no entity is chosen, so an entity touching exactly the
                // block hit point beats the block; among entities only a strictly nearer one wins.
                if (dist < bestDist || (bestEntity == null && dist <= bestDist)) {
                    bestEntity = entity;
                    bestPos = clip.get();
                    bestDist = dist;
                }
            }
        }

        if (bestEntity != null) {
            // The location is the entry point on the inflated box, or the eye when the eye lies
            // inside it.
            return new EntityHitResult(bestEntity, bestPos);
        }
        return blockHit;
    }

    /** Delegates to the shared skill target filter. */
    static boolean isTargetable(Entity entity) {
        return SkillTargets.isTargetable(entity);
    }

    /**
     * Fire rule for the spark: the player must both be allowed to modify the world and be
     * allowed to build at the targeted block.
     */
    public boolean mayIgnite(ServerPlayer player, BlockPos pos) {
        return BlockPermissions.mayModifyWorld(player, this)
                && BlockPermissions.mayBuildAt(player, pos);
    }

    private static final class ArcGenContext extends SkillContext {
        private final ArcGenSkill arcGen;

        private final float exp;

        ArcGenContext(ServerPlayer player, ArcGenSkill skill) {
            super(player, skill);
            this.arcGen = skill;
            // Mastery is read once when the context is created, so gains from this shot only
            // affect later contexts.
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            // One-shot: the context ends after the press whether or not the cost was paid, and an
            // unpaid press sets no cooldown.
            if (consume(ArcGenRules.overloadCost(exp), ArcGenRules.cpCost(exp))) {
                fire();
            }
            terminate();
        }

        private void fire() {
            ServerPlayer player = getPlayer();
            float range = ArcGenRules.range(exp);
            HitResult hit = ArcGenSkill.trace(player, range);

            ArcGenRules.HitKind kind;
            if (hit instanceof EntityHitResult entityHit) {
                kind = hitEntity(entityHit.getEntity())
                        ? ArcGenRules.HitKind.ENTITY : ArcGenRules.HitKind.PROTECTED_PLAYER;
            } else if (hit instanceof BlockHitResult blockHit
                    && hit.getType() == HitResult.Type.BLOCK) {
                kind = ArcGenRules.HitKind.BLOCK;
                hitBlock(blockHit);
            } else {
                kind = ArcGenRules.HitKind.MISS;
            }

            float gained = ArcGenRules.expGain(kind, exp);
            if (gained > 0) {
                addSkillExp(gained);
            }
            // Cooldown and the effect follow every paid shot, misses included; the effect carries
            // the computed reach.
            setCooldown(ArcGenRules.cooldownTicks(exp));
            CompoundTag data = new CompoundTag();
            data.putFloat(EFFECT_RANGE_KEY, range);
            sendEffect(EFFECT_CHANNEL, data);
        }

        /** Strikes an entity; returns whether the beam was allowed to harm it. */
        private boolean hitEntity(Entity target) {
            ServerPlayer player = getPlayer();
            // Non-players are always damaged; a player is damaged only when the server lets this
            // player harm them.
            boolean damage = !(target instanceof Player other)
                    || ArcGenRules.canDamagePlayer(ATTACK_PLAYER,
                            player.canHarmPlayer(other));
            // Damage comes before the creeper roll, so a creeper killed by the hit fails the
            // isAlive check and is not charged.
            if (damage) {
                float amount = ArcGenRules.baseDamage(exp) * arcGen.getDamageScale();
                target.hurt(ModDamageTypes.source(player, ModDamageTypes.ARC_GEN), amount);
            }
            // a struck creeper may become charged.
            if (target instanceof Creeper creeper && creeper.isAlive() && !creeper.isPowered()
                    && ArcGenRules.shouldChargeCreeper(player.getRandom().nextDouble())) {
                creeper.getEntityData().set(Creeper.DATA_IS_POWERED, true);
            }
            return damage;
        }

        /** Handles a block hit: water may surface a cooked cod; anything else may catch fire. */
        private void hitBlock(BlockHitResult hit) {
            ServerPlayer player = getPlayer();
            ServerLevel level = player.serverLevel();
            BlockPos pos = hit.getBlockPos();
            // The fluid state is checked rather than the block, so waterlogged blocks also count
            // as water.
            boolean water = level.getFluidState(pos).is(FluidTags.WATER);
            switch (ArcGenRules.blockAction(water, exp, player.getRandom().nextDouble())) {
                case DROP_FISH -> {
                    Vec3 at = hit.getLocation();
                    level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z,
                            new ItemStack(Items.COOKED_COD)));
                }
                // Fire goes into the space above the struck block, not into the block itself.
                case IGNITE -> ignite(level, pos.above());
                case NONE -> {
                }
            }
        }

        private void ignite(ServerLevel level, BlockPos pos) {
            ServerPlayer player = getPlayer();
            // Only an air space is ignited, and only when both world-modification and build
            // permissions pass.
            if (!level.getBlockState(pos).isAir() || !arcGen.mayIgnite(player, pos)) {
                return;
            }
            // fire goes through a cancellable block placement; a cancelled placement is restored.
            var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
            // The fire is placed before the event so the event sees it; the snapshot was taken
            // before, so restore puts back the air.
            level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
                snapshot.restore();
                return;
            }
            // The game event is emitted only for a placement that was not cancelled.
            level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        }
    }
}
