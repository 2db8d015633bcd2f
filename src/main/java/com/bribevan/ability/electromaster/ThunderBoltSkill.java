/*
 * Fires a thunder bolt as soon as the key is pressed. The player pays overload and CP up front,
 * and if that fails the press simply ends. aim resolves either a directly hit living entity (using
 * its eye position as the point) or a block or max-range point. aoeTargets then gathers the other
 * entities within 8 blocks of that point. Each target goes through strike for damage, a possible
 * creeper charge and a possible slow, and any strike that lands raises the exp gain. The effect
 * packet carries the point and the ids of the AoE targets only.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 雷击：按键即对瞄点落雷，直接命中的目标与落点周围 AoE 内的目标各受一次伤害，
 * 并有概率减速。
 */
public class ThunderBoltSkill extends Skill {

    /** 效果渲染包。 */
    public static final String EFFECT_CHANNEL = "effect";
    /**
     * point holds an x/y/z compound; affected holds the entity ids of the AoE targets, which never
     * include the direct target.
     */
    public static final String EFFECT_POINT_KEY = "point";
    public static final String EFFECT_AFFECTED_KEY = "affected";
    /** 雷击是否可伤害玩家。 */
    private static final boolean ATTACK_PLAYER = true;

    public ThunderBoltSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        // Each activation gets a fresh context with its own exp snapshot.
        return new ThunderBoltContext(player, this);
    }

    /** 瞄点：命中的活体及其眼位，或未命中时视线方向满射程处。 */
    public record Target(@Nullable LivingEntity direct, Vec3 point) {
    }

    /** 瞄点解算：命中活体、命中方块或未命中三种情况。 */
    public static Target aim(Player player) {
        // The trace reaches 20 blocks and ignores fluids, so a strike can land beneath water.
        HitResult hit = ArcGenSkill.trace(player, ThunderBoltRules.RANGE, ClipContext.Fluid.NONE);

        // Only a living entity counts as a direct hit; a non-living entity hit falls through and
        // uses its hit location as the point.
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity living) {
            // Centering on the eyes makes the AoE measure from the victim's head height.
            return new Target(living, living.getEyePosition());
        }

        if (hit.getType() == HitResult.Type.MISS) {
            // 未命中时落在视线方向满射程处
            Vec3 end = player.getEyePosition().add(player.getViewVector(1.0F).scale(ThunderBoltRules.RANGE));
            return new Target(null, end);
        }

        // Block hit: the bolt lands at the exact intersection point.
        return new Target(null, hit.getLocation());
    }

    /** 落点 AoE 半径内的目标，不含直接命中者。 */
    public static List<LivingEntity> aoeTargets(Player player, Target target) {
        Vec3 point = target.point();
        // The cube spans 16 blocks per side; the distance check below trims its corners to a
        // sphere.
        AABB box = new AABB(point, point).inflate(ThunderBoltRules.AOE_RADIUS);
        List<LivingEntity> result = new ArrayList<>();
        // The player is excluded as the source entity; the later cast relies on isTargetable
        // passing only living entities.
        for (Entity entity : player.level().getEntities(player, box, ArcGenSkill::isTargetable)) {
            // Distance is measured from the entity's feet, so an entity at offset (6, 0, 6) has a
            // squared distance of 72 and falls outside, even though it is inside the box.
            if (entity != target.direct() && ThunderBoltRules.inAoe(entity.position().distanceToSqr(point))) {
                result.add((LivingEntity) entity);
            }
        }
        return result;
    }

    private static final class ThunderBoltContext extends SkillContext {

        private final ThunderBoltSkill skill;
        private final float exp;

        ThunderBoltContext(ServerPlayer player, ThunderBoltSkill skill) {
            super(player, skill);
            this.skill = skill;
            // exp is fixed for the whole activation, before this strike's gain.
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            // Both costs are paid in one call; on failure there is no strike and no cooldown.
            if (consume(ThunderBoltRules.overloadCost(exp), ThunderBoltRules.cpCost(exp))) {
                fire();
            }
            // 无论是否开火都结束本次
            terminate();
        }

        private void fire() {
            ServerPlayer player = getPlayer();

            Target target = aim(player);
            // AoE targets are collected before any damage, so no one who dies mid-strike changes
            // the list.
            List<LivingEntity> aoe = aoeTargets(player, target);

            boolean effective = false;
            if (target.direct() != null) {
                effective = strike(target.direct(), ThunderBoltRules.directDamage(exp),
                        ThunderBoltRules.DIRECT_SLOW_TICKS);
            }
            for (LivingEntity victim : aoe) {
                // The non-short-circuit |= calls strike on every victim even after one hit already
                // counted.
                effective |= strike(victim, ThunderBoltRules.aoeDamage(exp), ThunderBoltRules.AOE_SLOW_TICKS);
            }

            // Only strikes that actually reached a target make it effective; a strike where every
            // target was blocked counts as empty.
            addSkillExp(ThunderBoltRules.expGain(effective));
            setCooldown(ThunderBoltRules.cooldownTicks(exp));

            CompoundTag data = new CompoundTag();
            CompoundTag p = new CompoundTag();
            p.putDouble("x", target.point().x);
            p.putDouble("y", target.point().y);
            p.putDouble("z", target.point().z);
            data.put(EFFECT_POINT_KEY, p);
            // Only AoE ids are sent; the direct target is left out of this array.
            data.putIntArray(EFFECT_AFFECTED_KEY, aoe.stream().mapToInt(Entity::getId).toArray());
            sendEffect(EFFECT_CHANNEL, data);
        }

        /** 单靶结算：伤害 + 苦力怕判定 + 概率减速。返回是否"有效命中"。 */
        private boolean strike(LivingEntity victim, float baseDamage, int slowTicks) {
            ServerPlayer player = getPlayer();

            if (victim instanceof Player other
                    && !ArcGenRules.canDamagePlayer(ATTACK_PLAYER, player.canHarmPlayer(other))) {
                // A protected player is neither hurt nor slowed, and does not count as effective.
                return false;
            }

            // The damage is scaled by the skill's damage multiplier at the moment of impact.
            victim.hurt(ModDamageTypes.source(player, ModDamageTypes.THUNDER_BOLT),
                    baseDamage * skill.getDamageScale());

            // 按概率给未充能的苦力怕充能
            if (victim instanceof Creeper creeper && creeper.isAlive() && !creeper.isPowered()
                    && ArcGenRules.shouldChargeCreeper(player.getRandom().nextDouble())) {
                // The powered flag is set directly; the isAlive check above skips creepers this
                // hit just killed.
                creeper.getEntityData().set(Creeper.DATA_IS_POWERED, true);
            }

            // This roll is separate from the creeper roll, so the two chances are independent.
            if (victim.isAlive() && ThunderBoltRules.slownessApplies(exp, player.getRandom().nextDouble())) {
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        slowTicks, ThunderBoltRules.SLOW_AMPLIFIER), player);
            }
            // Reaching here means damage was dealt, even if no slow or charge followed.
            return true;
        }
    }
}
