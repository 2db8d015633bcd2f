/*
 * Runs the charged lightning strike. Key down requires enough CP for one tick and pays overload,
 * then records the aim point and sends a start packet. Each held tick re-aims, deepens a
 * movement-speed penalty and, during the first 40 ticks, pays CP. Releasing the key, running out
 * of CP, or reaching 60 ticks calls finish, which strikes only if at least 40 ticks were charged.
 * onTerminated always removes the speed penalty and sends a stop packet, but only if the start
 * packet went out.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 落雷蓄力技：按住蓄力，松手或蓄满时在视线点落雷。
 *
 * <p>蓄力期间逐 tick 更新瞄点并降低移速；释放时生成纯视觉闪电，
 * 对点位半径内的目标按距离衰减造成伤害。</p>
 */
public class ThunderclapSkill extends Skill {

    /**
     * Both channels carry empty payloads; the client only learns when the charge effect begins and
     * ends.
     */
    public static final String START_CHANNEL = "start";
    public static final String STOP_CHANNEL = "stop";
    /**
     * A fixed id lets each update replace the previous modifier instead of stacking new ones, and
     * lets removeSlowness find it.
     */
    public static final ResourceLocation SLOW_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "thunder_clap_charge");
    /** 落雷是否可伤害玩家。 */
    private static final boolean ATTACK_PLAYER = true;

    public ThunderclapSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ThunderclapContext(player, this);
    }

    /** 视线点：方块交点，未命中时取远端。 */
    public static Vec3 aim(Player player) {
        Vec3 eyes = player.getEyePosition();
        Vec3 end = eyes.add(player.getViewVector(1.0F).scale(ThunderclapRules.TRACE_RANGE));
        // Blocks only: the clip ignores entities and fluids, so the point lies on the first solid
        // surface within 40 blocks.
        HitResult hit = player.level().clip(new ClipContext(
                eyes, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** 点位半径内的活体（不含自己）。 */
    public static List<LivingEntity> targets(Player player, Vec3 point, double radius) {
        // Box plus squared-distance test gives a sphere measured from each entity's feet; the
        // caster is excluded.
        AABB box = new AABB(point, point).inflate(radius);
        double radiusSqr = radius * radius;
        List<LivingEntity> result = new ArrayList<>();
        for (Entity entity : player.level().getEntities(player, box, ArcGenSkill::isTargetable)) {
            if (entity.position().distanceToSqr(point) <= radiusSqr) result.add((LivingEntity) entity);
        }
        return result;
    }

    /** 清移速修饰。 */
    public static void removeSlowness(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // If the player has no speed attribute, there is nothing to remove.
        if (speed != null) speed.removeModifier(SLOW_MODIFIER_ID);
    }

    private static final class ThunderclapContext extends SkillContext {

        private final ThunderclapSkill skill;
        private final float exp;

        /**
         * Counts onKeyTick calls; it stays 0 at key down.
         */
        private int ticks;
        private Vec3 point;
        /**
         * Guards the stop packet so that it goes out only after a start packet and only once.
         */
        private boolean effectRunning;

        ThunderclapContext(ServerPlayer player, ThunderclapSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
            // A placeholder until key down runs aim; a strike needs 40 ticks, by which point it
            // has been re-aimed.
            this.point = player.getEyePosition();  // 瞄准前的初始点位
        }

        @Override
        protected void onKeyDown() {
            // 需付得起一拍 CP，并先扣过载
            if (canConsume(0, ThunderclapRules.cpPerTick(exp)) && consume(ThunderclapRules.overloadCost(exp), 0)) {
                // Overload was already paid, and nothing in this class refunds it if the charge is
                // released early.
                point = aim(getPlayer());
                // At 0 ticks the amount is 0, so the modifier is added but does not slow the
                // player yet.
                updateSlowness();
                sendEffect(START_CHANNEL, new CompoundTag());
                effectRunning = true;
            } else {
                terminate();
            }
        }

        @Override
        protected void onKeyTick() {
            // Ticks 1 to 40 pay CP and later ticks are free; at 60 the strike fires without a
            // release.
            ticks++;
            point = aim(getPlayer());
            updateSlowness();

            // 付费期内 CP 不足则提前结束
            if (ThunderclapRules.paysCp(ticks) && !consume(0, ThunderclapRules.cpPerTick(exp))) {
                // If payment fails on tick 40 itself, finish still strikes, because releaseFires
                // accepts exactly 40.
                finish();
                return;
            }

            // 蓄满自动释放
            if (ticks >= ThunderclapRules.MAX_TICKS) finish();
        }

        @Override
        protected void onKeyUp() {
            // A release before 40 ticks ends the skill with no strike, exp or cooldown.
            finish();
        }

        private void finish() {
            if (ThunderclapRules.releaseFires(ticks)) strike();
            terminate();
        }

        private void updateSlowness() {
            AttributeInstance speed = getPlayer().getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed == null) return;
            // ADD_MULTIPLIED_TOTAL multiplies speed by 1 plus the amount: at 30 ticks the amount
            // is -0.495, leaving 50.5% speed, and at 60 ticks only 1% remains.
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    SLOW_MODIFIER_ID, ThunderclapRules.speedModifierAmount(ticks),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        private void strike() {
            ServerPlayer player = getPlayer();

            // The bolt is visual only; all damage comes from the loop below.
            spawnVisualBolt(player);

            double radius = ThunderclapRules.radius(exp);
            for (LivingEntity victim : targets(player, point, radius)) {
                // 玩家目标需通过 PVP 判定
                if (victim instanceof Player other
                        && !ArcGenRules.canDamagePlayer(ATTACK_PLAYER, player.canHarmPlayer(other))) continue;
                // Damage falls off linearly from the point: at 0 exp and 40 ticks the center deals
                // 36, radius 15, so a victim 7.5 blocks away takes 18 before scaling.
                float damage = ThunderclapRules.damageAt(exp, ticks, victim.position().distanceTo(point));
                // A victim exactly at the radius gets a falloff of 0 and is skipped rather than
                // hurt for 0.
                if (damage <= 0) continue;
                victim.hurt(ModDamageTypes.source(player, ModDamageTypes.THUNDER_CLAP),
                        damage * skill.getDamageScale());
            }

            addSkillExp(ThunderclapRules.EXP_GAIN);
            // The cooldown grows with the charge: at 0 exp, 40 ticks gives 400 ticks and 60 ticks
            // gives 600.
            setCooldown(ThunderclapRules.cooldownTicks(exp, ticks));
        }

        /** 纯视觉闪电，visualOnly 不造成伤害与火。 */
        private void spawnVisualBolt(ServerPlayer player) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(player.serverLevel());
            // If creation fails, the visual is skipped, but damage still applies.
            if (bolt == null) return;
            // 沿视线略往回退，避免落进方块内
            Vec3 at = point.subtract(player.getViewVector(1.0F).scale(0.1));
            // Backing 0.1 along the view ray keeps the bolt out of the surface the clip hit.
            bolt.moveTo(at.x, at.y, at.z);
            bolt.setVisualOnly(true);
            player.serverLevel().addFreshEntity(bolt);
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // This runs on every termination path, including a failed key down, so the penalty
            // never outlives the context.
            removeSlowness(getPlayer());
            if (effectRunning) {
                effectRunning = false;
                sendEffect(STOP_CHANNEL, new CompoundTag());
            }
        }
    }
}
