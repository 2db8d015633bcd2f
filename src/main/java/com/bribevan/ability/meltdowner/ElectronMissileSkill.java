/*
 * Electron missile skill. While the key is held, the context pays CP every tick, builds up balls
 * around the player and periodically fires one at the nearest valid target. onKeyDown pays the
 * starting overload and records the result as a floor. onKeyTick then reapplies that floor, pays
 * the tick cost, advances the counter and applies the spawn and attack rhythm from
 * ElectronMissileRules. Each attack pays overload and CP and uses up one ball. onTerminated sends
 * the stop effect and starts the cooldown once, except on logout.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * 电子飞弹（Electron Missile）持续控制流：按住时每 10 tick 在身边生成电子球（至多 5 颗），
 * 每 8 tick 随机取一颗射向范围内最近的目标。
 * 最大持续 4s→10s；按住期间每 tick 消耗 CP，过载不低于按下时的值。
 */
public class ElectronMissileSkill extends Skill {

    public static final String CHANNEL_START = "start";
    public static final String CHANNEL_BALL = "ball_spawn";
    public static final String CHANNEL_ATTACK = "ball_attack";
    public static final String CHANNEL_STOP = "stop";
    public static final String BALL_KEY = "ball";
    public static final String MAX_TICKS_KEY = "max_ticks";

    public ElectronMissileSkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ElectronMissileContext(player, this);
    }

    /** 寻的目标谓词：可攻击、非自己、非己方 OwnableEntity、非盔甲架、可伤害。 */
    public static boolean isTarget(ServerPlayer player, Entity entity) {
        // UUID.equals returns false for a null owner UUID, so an unowned OwnableEntity stays a
        // valid target.
        return SkillTargets.isTargetable(entity) &&
            ElectronMissileRules.isValidTarget(
                entity == player,
                entity instanceof OwnableEntity pet &&
                    player.getUUID().equals(pet.getOwnerUUID()),
                entity instanceof ArmorStand,
                !SkillTargets.mayHarm(player, entity, true));
    }

    /** 范围内距玩家最近的合法目标，无则 null。比较用平方距离。 */
    @Nullable
    public static LivingEntity closestTarget(ServerPlayer player, double range) {
        List<LivingEntity> candidates = new ArrayList<>();
        // Queries the player's box widened by range + 1. pickClosest then enforces the exact
        // squared range measured from the player.
        for(Entity entity : player.level().getEntities(player,
            player.getBoundingBox().inflate(range + 1),
            e -> isTarget(player, e)))
            candidates.add((LivingEntity)entity);
        return ElectronMissileRules.pickClosest(
            candidates, e -> e.distanceToSqr(player), range);
    }

    /** 电子球：ID 与相对玩家位置的偏移。 */
    private record Ball(int id, Vec3 offset) {}

    public static final class ElectronMissileContext extends SkillContext {
        private final ElectronMissileSkill skill;
        private final float exp;
        /**
         * Balls that have spawned but not yet fired, kept in spawn order; an attack removes a
         * random one.
         */
        private final List<Ball> balls = new ArrayList<>();
        /**
         * Ticks since the key went down, compared against maxTicks.
         */
        private int ticks;
        private int nextBallId;
        /**
         * onKeyTick passes this value to raiseOverloadTo on every held tick.
         */
        private float overloadFloor;
        /**
         * True only between a successful onKeyDown and the first onTerminated call, and it guards
         * the one-time cleanup.
         */
        private boolean started;

        ElectronMissileContext(ServerPlayer player, ElectronMissileSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
        }

        public int ballCount() {
            return balls.size();
        }

        @Override
        protected void onKeyDown() {
            // 起始过载消耗不足则直接结束。
            if(!consume(ElectronMissileRules.OVERLOAD_START, 0)) {
                terminate();
                return;
            }
            started = true;
            // Read after consume, so the floor is the overload as it stands once the start cost
            // has been applied.
            overloadFloor = CPData.get(getPlayer()).getOverload();
            CompoundTag data = new CompoundTag();
            // Sends the full duration with the start effect, for example 140 ticks at exp 0.5.
            data.putInt(MAX_TICKS_KEY, ElectronMissileRules.maxTicks(exp));
            sendEffect(CHANNEL_START, data);
        }

        @Override
        protected void onKeyTick() {
            ServerPlayer player = getPlayer();
            // 保持过载不低于按下时的值。
            CPData.get(player).raiseOverloadTo(overloadFloor);
            // 每 tick 固定 CP 消耗
            if(!consume(0, ElectronMissileRules.cpPerTick(exp))) {
                terminate();
                return;
            }
            // Post-increment makes the first held tick tick 0, which spawns the first ball.
            int tick = ticks++;
            // Strict > lets ticks 0 through maxTicks all run. At exp 0 that is 81 running calls,
            // and the 82nd call terminates after its CP has already been paid.
            if(tick > ElectronMissileRules.maxTicks(exp)) {
                terminate();
                return;
            }

            if(ElectronMissileRules.spawnsBall(tick, balls.size())) addBall(player);

            // balls must be non-empty because attack picks a random index from it.
            if(ElectronMissileRules.isAttackTick(tick) && !balls.isEmpty()) attack(player);
        }

        private void addBall(ServerPlayer player) {
            RandomSource random = player.getRandom();
            double yaw = Math.toRadians(player.getYRot());
            // Reuses the electron bomb's offset rule, so missile balls sit in the same band around
            // the player.
            double[] o = ElectronBombRules.ballOffset(yaw, random.nextDouble(),
                random.nextDouble(), random.nextDouble());
            // Ids increase within this context and are never reused, even after a ball has fired.
            Ball ball = new Ball(nextBallId++, new Vec3(o[0], o[1], o[2]));
            balls.add(ball);
            CompoundTag data = new CompoundTag();
            data.putInt(BALL_KEY, ball.id());
            data.put(ElectronBombSkill.OFFSET_KEY, ElectronBombSkill.vec(ball.offset()));
            sendEffect(CHANNEL_BALL, data);
        }

        private void attack(ServerPlayer player) {
            // The target is found before paying, so nothing is spent when no target is in range.
            // The range grows from 5 to 13 with experience.
            LivingEntity target = closestTarget(player, ElectronMissileRules.range(exp));
            if(target == null) return;
            // 消耗过载与 CP；不足则不发射。
            if(!consume(ElectronMissileRules.overloadPerAttack(exp), ElectronMissileRules.cpPerAttack(exp))) return;

            // A ball is removed only after the cost is paid. A failed consume keeps every ball for
            // the next attack tick.
            Ball ball = balls.remove(player.getRandom().nextInt(balls.size()));
            // The origin is the ball offset added to the player's current position.
            Vec3 from = player.position().add(ball.offset());
            Vec3 to = target.getEyePosition();
            // 只有真正造成伤害才加经验。
            if(MdDamage.attack(player, skill, ModDamageTypes.ELECTRON_MISSILE, target,
                    ElectronMissileRules.damage(exp), true, true))
                addSkillExp(ElectronMissileRules.EXP_PER_ATTACK);

            CompoundTag data = new CompoundTag();
            data.putInt(BALL_KEY, ball.id());
            data.put(ElectronBombSkill.FROM_KEY, ElectronBombSkill.vec(from));
            data.put(ElectronBombSkill.TO_KEY, ElectronBombSkill.vec(to));
            sendEffect(CHANNEL_ATTACK, data);
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // 只在已开始时收尾一次。
            if(!started) return;
            // The balls are cleared before the logout check, so the list is emptied on every
            // termination after a successful start.
            started = false;
            balls.clear();
            // On logout, neither the stop effect nor the cooldown is applied.
            if(reason == TerminationReason.LOGOUT) return;
            sendEffect(CHANNEL_STOP, new CompoundTag());
            // The cooldown is set only here. A press that failed its overload check never sets
            // started, so it gets no cooldown.
            setCooldown(ElectronMissileRules.cooldown(exp));
        }
    }
}
