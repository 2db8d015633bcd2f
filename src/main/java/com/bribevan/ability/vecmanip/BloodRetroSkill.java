/*
 * Runs the blood_retro hold-and-release skill on the server, with one context per activation. Key
 * down refuses the cast if the overload and CP costs cannot be paid. Each key tick deepens the
 * slowdown through one movement-speed modifier, and release (or the 30-tick auto release) fires
 * and then terminates. Costs, experience and cooldown are applied only when the attack on the
 * findTarget result lands, and every termination removes the modifier.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 血肉逆流 (blood_retro)：按住蓄力时玩家逐渐减速，松开或蓄力满 30 tick 时
 * 对视线前方最近的合法目标造成伤害。终止时统一移除蓄力减速。
 */
public class BloodRetroSkill extends Skill {

    /**
     * Channel name for the client effect sent on a landed hit, which carries the target's position
     * and box size.
     */
    public static final String CHANNEL_BURST = "burst";
    /**
     * updateSlowness and removeSlowness share this id, so each tick replaces the single modifier
     * instead of stacking a new one, and removal finds it.
     */
    public static final ResourceLocation SLOW_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "blood_retro_charge");

    public BloodRetroSkill(Properties properties) {
        super(properties);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new BloodRetroContext(player, this);
    }

    /** 沿视线在 REACH 内、方块阻挡之前找到最近的目标；碰撞箱按 HITBOX_INFLATE 外扩。 */
    @Nullable
    public static Entity findTarget(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 ray = eye.add(player.getViewVector(1f).scale(BloodRetroRules.REACH));
        Level level = player.level();
        BlockHitResult block = level.clip(new ClipContext(eye, ray, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == HitResult.Type.MISS ? ray : block.getLocation();
        // The ray is cut at the first block collider, and best starts as the squared distance to
        // that cut point. Any entity whose hit lies farther away, behind the block, is therefore
        // skipped.
        double best = eye.distanceToSqr(end);
        Entity result = null;
        // The box is padded past the segment so that candidates whose inflated boxes touch the ray
        // are collected; the exact clip test per entity follows.
        AABB scan = new AABB(eye, end).inflate(1.3);
        for (Entity e : level.getEntities(player, scan, BloodRetroSkill::isTarget)) {
            AABB hit = e.getBoundingBox().inflate(BloodRetroRules.HITBOX_INFLATE);
            // If the eye is already inside the inflated box, the hit distance is 0, so a target
            // pressed against the player beats any other.
            Vec3 hitPos = hit.contains(eye) ? eye : hit.clip(eye, end).orElse(null);
            if (hitPos == null || eye.distanceToSqr(hitPos) > best) {
                continue;
            }
            best = eye.distanceToSqr(hitPos);
            result = e;
        }
        return result;
    }

    private static boolean isTarget(Entity entity) {
        // && binds tighter than ||, so dragon parts pass only when alive and not spectators, while
        // isTargetable decides for every other entity.
        return SkillTargets.isTargetable(entity) || entity instanceof EnderDragonPart part
                && part.isAlive() && !part.isSpectator();
    }

    /** 移除蓄力减速修饰符。 */
    public static void removeSlowness(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SLOW_MODIFIER_ID);
        }
    }

    private static final class BloodRetroContext extends SkillContext {

        /**
         * Field initializers run after the super constructor, so experience is read once per
         * activation and every value for this cast uses that snapshot.
         */
        private final float exp = getSkillExp();
        private int held;

        BloodRetroContext(ServerPlayer player, BloodRetroSkill skill) {
            super(player, skill);
        }

        @Override
        protected void onKeyDown() {
            // Refuses the activation before any slowdown is applied when the costs at the current
            // experience cannot be paid. Nothing is consumed here.
            if (!canConsume(BloodRetroRules.overload(exp), BloodRetroRules.cp(exp))) {
                getPlayer().playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                terminate();
                return;
            }
            updateSlowness();
        }

        @Override
        protected void onKeyTick() {
            held++; // 服务端每拍 +1，20 tick 内减速到最大。
            updateSlowness();
            // At held 30 the slowdown has sat at its maximum for ten ticks, and release fires
            // without the key coming up.
            if (BloodRetroRules.autoReleases(held)) {
                release();
            }
        }

        @Override
        protected void onKeyUp() {
            release();
        }

        private void updateSlowness() {
            AttributeInstance speed = getPlayer().getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount), so the maximum of
                // -0.93 leaves 7 percent of normal speed.
                speed.addOrUpdateTransientModifier(new AttributeModifier(
                        BloodRetroSkill.SLOW_MODIFIER_ID,
                        BloodRetroRules.slowAmount(held),
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        private void release() {
            // A dead player fires nothing, but terminate still runs so that the slowdown is
            // removed.
            if (getPlayer().isAlive()) {
                fire();
            }
            terminate();
        }

        private void fire() {
            ServerPlayer player = getPlayer();
            // A missing target, unaffordable costs or a failed attack each return before consume.
            // Only a landed hit costs resources, grants experience and starts the cooldown.
            Entity target = findTarget(player);
            if (target == null) {
                return;
            }
            float cp = BloodRetroRules.cp(exp);
            float overload = BloodRetroRules.overload(exp);
            if (!canConsume(overload, cp)) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                return;
            }
            if (!VecDamage.attack(player, getSkill(), ModDamageTypes.BLOOD_RETRO,
                    target, BloodRetroRules.damage(exp))) {
                return;
            }
            consume(overload, cp);
            addSkillExp(BloodRetroRules.EXP);
            setCooldown(BloodRetroRules.cooldownTicks(exp));
            CompoundTag data = new CompoundTag();
            data.putDouble("x", target.getX()); // 客户端按目标位置和尺寸生成血液效果。
            data.putDouble("y", target.getY());
            data.putDouble("z", target.getZ());
            data.putFloat("w", target.getBbWidth());
            data.putFloat("h", target.getBbHeight());
            sendEffect(CHANNEL_BURST, data);
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // 无论以何种方式终止，都在这里移除蓄力减速。
            removeSlowness(getPlayer());
        }
    }
}
