/*
 * Runs a hold-to-charge scatter shot. Pressing pays overload and fixes an overload floor. Each
 * held tick advances a counter that drives CP payment, ball spawning and the self-destruct check
 * through ScatterBombRules, and termination fires every stored ball as a traced ray. Balls are
 * kept as offsets from the player, so they travel with the player until firing. The client is told
 * about the start, each new ball and the final rays on three separate effect channels.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

/**
 * 散射电子弹.
 *
 * 按下付 overload, 按住时第 1 到 80 拍每拍付 CP; 从第 20 拍起每 10 拍绽放一颗球, 到 80 拍止.
 * 结束时把已绽放的球全部射出. 按住到 200 拍会自爆伤害自己.
 */
public class ScatterBombSkill extends Skill {

    /**
     * Sent once on key press with an empty tag.
     */
    public static final String CHANNEL_START = "start";
    /** 一颗球绽放 (offset 相对玩家位置) */
    public static final String CHANNEL_BALL = "ball";
    /** 发射 (rays: 每束射线的起止点) */
    public static final String CHANNEL_END = "end";

    public static final String RAYS_KEY = "rays";

    public ScatterBombSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ScatterBombContext(player, this);
    }

    /* ================= Context ================= */

    public static final class ScatterBombContext extends SkillContext {

        private final ScatterBombSkill skill;
        private final float exp;
        /** 已绽放的球 (相对玩家位置的偏移). 发射时以玩家位置加偏移为出发点 */
        private final List<Vec3> balls = new ArrayList<>();
        /**
         * Held-tick counter, incremented at the start of each onKeyTick so the first held tick is
         * 1.
         */
        private int ticks;
        /**
         * Overload as it stands right after the press cost, re-applied as a minimum on every tick.
         */
        private float overloadFloor;
        /**
         * Guards onTerminated so rays are fired and the end message is sent at most once per
         * context.
         */
        private boolean ended;

        ScatterBombContext(ServerPlayer player, ScatterBombSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
        }

        public int ballCount() {
            return balls.size();
        }

        @Override
        protected void onKeyDown() {
            // The boolean returned by consume is not checked here; the floor is read from whatever
            // overload results.
            consume(ScatterBombRules.initialOverload(exp), 0f);
            overloadFloor =
                    CPData.get(getPlayer()).getOverload();
            sendEffect(CHANNEL_START, new CompoundTag());
        }

        @Override
        protected void onKeyTick() {
            ServerPlayer player = getPlayer();
            // 按住期间 overload 不低于按下时的值
            CPData.get(player).raiseOverloadTo(overloadFloor);
            ticks++;

            // CP is charged on ticks 1 to 80 only, and an unpaid tick ends the context. Ticks 81
            // to 199 cost nothing and spawn nothing.
            if (ScatterBombRules.paysCp(ticks)
                    && !consume(0f, ScatterBombRules.cpPerTick(exp))) {
                terminate();
                return;
            }

            // The size check is a second cap beside the tick schedule, which on its own already
            // gives at most seven spawns.
            if (ScatterBombRules.canSpawnBall(ticks)
                    && balls.size() < ScatterBombRules.MAX_BALLS) {
                addBall(player);
            }
            // Reaching tick 200 hurts the player by SELF_DAMAGE and then terminates. The balls are
            // fired only if the resulting reason is in onTerminated's list and the player is still
            // alive.
            if (ScatterBombRules.isBlowTick(ticks)) {
                // 按住过久: 自爆伤害自己
                player.hurt(player.damageSources().source(
                        com.bribevan.registry.ModDamageTypes.SCATTER_BOMB_SELF),
                        ScatterBombRules.SELF_DAMAGE);
                terminate();
            }
        }

        private void addBall(ServerPlayer player) {
            RandomSource random = player.getRandom();
            // The offset is drawn from the player's current yaw plus three random values and is
            // stored relative to the player, so it is re-anchored to the player's position at
            // firing time.
            double[] o = ElectronBombRules.ballOffset(
                    Math.toRadians(player.getYRot()),
                    random.nextDouble(), random.nextDouble(), random.nextDouble());
            Vec3 offset = new Vec3(o[0], o[1], o[2]);
            balls.add(offset);
            CompoundTag data = new CompoundTag();
            data.put("offset", ElectronBombSkill.vec(offset));
            sendEffect(CHANNEL_BALL, data);
        }

        /**
         * 结束时按结束原因决定是否射出已绽放的球; 无论是否射出都通知客户端.
         */
        @Override
        protected void onTerminated(TerminationReason reason) {
            if (ended) return;
            ended = true;
            // Reasons not listed here end the skill without firing, but the client still gets an
            // end message with an empty ray list.
            boolean fire = switch (reason) {
                case SELF, CLIENT, TIMEOUT, OVERLOAD, MODE_OFF -> true;
                default -> false;
            };
            ListTag rays = new ListTag();
            if (fire && getPlayer().isAlive() && !balls.isEmpty()) {
                fireAll(rays);
            }
            CompoundTag data = new CompoundTag();
            data.put(RAYS_KEY, rays);
            sendEffect(CHANNEL_END, data);
        }

        /** 每颗球各射一束: 有自动目标时射向目标, 否则沿视线散射 */
        private void fireAll(ListTag rays) {
            ServerPlayer player = getPlayer();
            RandomSource random = player.getRandom();
            Vec3 eyes = player.getEyePosition();
            Vec3 look = player.getViewVector(1f);
            List<Mob> candidates = autoCandidates(player);
            // When candidates exist, the first auto balls in spawn order aim at targets; for
            // example, 7 balls at exp 0.8 gives 5 aimed and 2 scattered.
            int auto = candidates.isEmpty() ? 0
                    : ScatterBombRules.autoCount(balls.size(), exp);
            float damage = ScatterBombRules.damage(exp);
            int hits = 0;
            for (Vec3 offset : balls) {
                Vec3 from = player.position().add(offset);
                Vec3 to;
                if (auto > 0) {
                    auto--;
                    // 射向随机一个候选目标的眼睛位置
                    to = candidates.get(random.nextInt(candidates.size())).getEyePosition();
                } else {
                    // 视线前方 RANGE_A 处, 再沿散射方向延伸 RANGE_B
                    double[] d = ScatterBombRules.scatterDirection(
                            new double[]{look.x, look.y, look.z},
                            random.nextDouble(), random.nextDouble());
                    // The endpoint is 15 blocks along the view from the eyes plus 15 blocks along
                    // the scattered direction, so the spread shows at the far end while each ray
                    // starts from its own ball.
                    to = eyes.add(look.scale(ScatterBombRules.RANGE_A)).add(
                            new Vec3(d[0], d[1], d[2]).scale(ScatterBombRules.RANGE_B));
                }
                // The trace may stop short of to; the recorded end is where it stopped, and only
                // an entity the trace reports is attacked.
                var ray = ElectronBombSkill.traceRay(player, from, to);
                if (ray.entity() != null && MdDamage.attack(player, skill,
                        com.bribevan.registry.ModDamageTypes.SCATTER_BOMB,
                        ray.entity(), damage, true, true)) {
                    hits++;
                }
                CompoundTag ray2 = new CompoundTag();
                ray2.put("from", ElectronBombSkill.vec(from));
                ray2.put("to", ElectronBombSkill.vec(ray.end()));
                rays.add(ray2);
            }
            // Experience is 0.001 per hit; for example, 4 hits give 0.004.
            if (hits > 0) addSkillExp(ScatterBombRules.expGain(hits));
        }

        /** 玩家周围 AUTO_RADIUS 内的非友方 mob */
        private List<Mob> autoCandidates(ServerPlayer player) {
            double r = ScatterBombRules.AUTO_RADIUS;
            // The inflated box is only a prefilter. distanceTo then enforces the 5-block radius,
            // and allied mobs and the player's own tamed animals are excluded.
            return player.level().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(r),
                    mob -> mob.isAlive()
                            && mob.distanceTo(player) <= r
                            && !mob.isAlliedTo(player)
                            && !(mob instanceof net.minecraft.world.entity.TamableAnimal tame
                                    && tame.isOwnedBy(player)));
        }
    }
}
