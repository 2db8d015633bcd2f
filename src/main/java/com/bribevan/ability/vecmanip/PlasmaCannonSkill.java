/*
 * Runs a charged projectile skill on the server. createContext refuses to start when the prepaid
 * overload would not fit; otherwise a PlasmaCannonContext moves through CHARGING, CHARGED and
 * FLYING, driven by onKeyDown, tick, onKeyUp and onKeyAbort. Key-down prepays overload and places
 * the ball above the player, and charging ticks draw CP until chargeTicks is reached. Key-up while
 * CHARGED aims along the view ray and launches; fly then advances the ball through
 * PlasmaCannonRules.step until explode damages, breaks blocks, grants EXP once and terminates.
 * Clients follow along through the named channels, with positions encoded by vec.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.registry.ModDamageTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 原力炮（等离子炮）。
 *
 * <p><b>蓄力</b>：按下时预扣 Overload（学习者 500、大师 400），按住期间每 Tick 扣除 CP
 * （学习者 18、大师 25）；CP 不足或蓄力完成前松开即终结。蓄力完成进入 {@link Phase#CHARGED}，
 * 此时松开发射。</p>
 *
 * <p><b>发射后</b>沿屏幕中心射线取落点，炮弹匀速直飞；碰到方块/实体、到达落点或超时即爆炸，
 * 对范围内生物造成伤害（学习者 80、大师 150）并破坏方块。飞行每 {@value PlasmaCannonRules#SYNC_INTERVAL}
 * Tick 同步位置。</p>
 *
 * <p><b>目标</b>：目标为屏幕中心 {@value PlasmaCannonRules#RANGE} 格内的落点；命中实体则
 * 朝其眼高 60% 处发射。爆炸伤到实体或挖掉方块任一发生即获得 {@value PlasmaCannonRules#EXP}，否则得零。
 * 发射前中止 → {@link PlasmaCannonContext#onKeyAbort} → 终结；蓄力完成后松开 →
 * {@link PlasmaCannonContext#onKeyUp} 发射。</p>
 */
public class PlasmaCannonSkill extends Skill {

    /**
     * START goes to both sendToLocal and sendEffect, READY only to sendToLocal, and FIRE, SYNC,
     * EXPLODE and STOP only to sendEffect.
     */
    public static final String CHANNEL_START = "start";
    public static final String CHANNEL_READY = "ready";
    public static final String CHANNEL_FIRE = "fire";
    public static final String CHANNEL_SYNC = "sync";
    public static final String CHANNEL_EXPLODE = "explode";
    public static final String CHANNEL_STOP = "stop";

    /**
     * POS_KEY and DEST_KEY hold x/y/z compounds built by vec; CHARGE_KEY holds the charge length
     * in ticks.
     */
    public static final String POS_KEY = "pos";
    public static final String DEST_KEY = "dest";
    public static final String CHARGE_KEY = "charge";

    /** GameTest 半径覆写：{@code explosion}（方块破坏）与 {@code damage}（实体伤害）独立覆写。 */
    public record TestRadii(float explosion, double damage) {}

    /** 便于 GameTest 删改覆写（null = 正式平衡）。 */
    @Nullable
    public static volatile TestRadii testRadii;

    public PlasmaCannonSkill(Properties props) {
        super(props);
    }

    /**
     * Creative players skip the check. The strict comparison in overloadFits refuses exact fits:
     * at exp 0 the prepayment is 500 × getOverloadConsumeSpeed(); with a speed of 1, current
     * overload 500 and maximum 1000, 500 + 500 is not below 1000, so null is returned and no
     * context is made.
     */
    @Override
    @Nullable
    public SkillContext createContext(ServerPlayer player) {
        float exp = AbilityData.get(player).getSkillExp(getId());
        CPData cp = CPData.get(player);
        // 预扣的 Overload 会超上限 → 不开始
        if (!player.isCreative() && !PlasmaCannonRules.overloadFits(cp.getOverload(),
                PlasmaCannonRules.overload(exp) * getOverloadConsumeSpeed(), cp.getMaxOverload())) {
            return null;
        }
        return new PlasmaCannonContext(player, this);
    }

    /**
     * Scans a snapshot of the player's active contexts and returns the first plasma context not
     * yet terminated, or null.
     */
    @Nullable
    public static PlasmaCannonContext active(Player player) {
        for (SkillContext ctx : SkillContexts.active(player).snapshot()) {
            if (ctx instanceof PlasmaCannonContext plasma && !plasma.isTerminated()) {
                return plasma;
            }
        }
        return null;
    }

    /**
     * Phases only advance: tick moves CHARGING to CHARGED, fire moves CHARGED to FLYING, and
     * termination can end the context from any phase.
     */
    public enum Phase {
        /** 按住蓄力中——松开则取消。 */
        CHARGING,
        /** 蓄力完成——松开发射。 */
        CHARGED,
        /** 飞行中。 */
        FLYING
    }

    public static final class PlasmaCannonContext extends SkillContext {
        /**
         * Captured once, so every balance value for this cast stays fixed even if EXP is gained
         * mid-cast.
         */
        private final float exp;
        private final int chargeTicks;
        private final ServerLevel level;

        private Phase phase = Phase.CHARGING;
        private int charged;
        /**
         * Overload read right after the prepayment; tick raises overload back to this value every
         * tick.
         */
        private float overloadFloor;
        private Vec3 ball = Vec3.ZERO;
        private Vec3 dest = Vec3.ZERO;
        private int flightTicks;
        /**
         * Set on the first explode call so later calls return early.
         */
        private boolean exploded;
        private boolean hurtSomething;
        private int brokenBlocks;

        PlasmaCannonContext(ServerPlayer player, PlasmaCannonSkill skill) {
            super(player, skill);
            this.exp = getSkillExp();
            // Worked values: exp 0 gives ceil(60 - 0.0001) = 60 ticks, exp 0.5 gives 45 and exp 1
            // gives 30; the small subtraction keeps a float result at or just above a whole number
            // from rounding up to the next tick.
            this.chargeTicks = PlasmaCannonRules.chargeTicks(exp);
            // Kept so tick can terminate the cast once the player is in a different level.
            this.level = player.serverLevel();
        }

        public Phase phase() {
            return phase;
        }

        public int chargeTicks() {
            return chargeTicks;
        }

        public Vec3 ball() {
            return ball;
        }

        public Vec3 destination() {
            return dest;
        }

        public boolean hasExploded() {
            return exploded;
        }

        public boolean hurtSomething() {
            return hurtSomething;
        }

        public int brokenBlocks() {
            return brokenBlocks;
        }

        @Override
        protected void onKeyDown() {
            ServerPlayer player = getPlayer();
            // Prepays the full overload with no CP; on failure the cast ends before any ball is
            // placed or any packet is sent.
            if (!consume(PlasmaCannonRules.overload(exp), 0)) {
                terminate();
                return;
            }
            overloadFloor = CPData.get(player).getOverload();

            ball = formBall(player);
            CompoundTag data = new CompoundTag();
            data.put(POS_KEY, vec(ball));
            data.putInt(CHARGE_KEY, chargeTicks);
            sendToLocal(CHANNEL_START, data);
            sendEffect(CHANNEL_START, data);
        }

        /**
         * 从眼睛向头顶（距脚底 {@link PlasmaCannonRules#HEIGHT}）射线检测；命中方块则贴在天花板下，
         * 但不低于眼高。
         */
        private static Vec3 formBall(ServerPlayer player) {
            // Worked example with the eye 1.62 above the feet: a ceiling hit 4 above the feet
            // gives ballHeight 3, so the ball sits at 3; a hit at 2 gives 1, and the max lifts it
            // to eye level 1.62; a miss gives 15.
            Vec3 feet = player.position();
            Vec3 eye = player.getEyePosition();
            Vec3 top = feet.add(0, PlasmaCannonRules.HEIGHT, 0);
            BlockHitResult hit = player.level().clip(new ClipContext(eye, top,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A null value tells ballHeight that nothing blocked the ray.
            Double ceiling = hit.getType() == HitResult.Type.MISS
                    ? null : hit.getLocation().y - feet.y;
            double height = Math.max(PlasmaCannonRules.ballHeight(ceiling),
                    Math.min(eye.y - feet.y, PlasmaCannonRules.HEIGHT));
            return feet.add(0, height, 0);
        }

        @Override
        protected void tick() {
            ServerPlayer player = getPlayer();
            if (player.serverLevel() != level) {
                terminate();
                return;
            }
            // 技能期间 Overload 不回落到预扣后的值之下
            CPData.get(player).raiseOverloadTo(overloadFloor);

            switch (phase) {
                case CHARGING -> {
                    // 按住期间持续扣 CP——CP 不足即终结
                    if (!consume(0, PlasmaCannonRules.cpPerTick(exp))) {
                        terminate();
                    } else if (++charged >= chargeTicks) {
                        phase = Phase.CHARGED;
                        sendToLocal(CHANNEL_READY, new CompoundTag());
                    }
                }
                case FLYING -> fly();
                default -> { } // CHARGED：悬停待发
            }
        }

        @Override
        protected void onKeyUp() {
            // FLYING is ignored, so releasing the key does not stop a shot already in the air.
            switch (phase) {
                case CHARGING -> terminate(); // 蓄力未完成即松开：取消
                case CHARGED -> fire();
                default -> { }
            }
        }

        @Override
        protected void onKeyAbort() {
            // Once flying, an abort leaves the projectile to finish and explode.
            if (phase != Phase.FLYING) {
                // 发射前中止 = 取消
                terminate();
            }
        }

        /**
         * The ray runs RANGE blocks from the eye along the view vector. The cooldown is set here
         * at launch: 1000 ticks at exp 0, 800 at exp 0.5 and 600 at exp 1.
         */
        private void fire() {
            ServerPlayer player = getPlayer();
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(player.getViewVector(1f).scale(PlasmaCannonRules.RANGE));
            ElectronBombSkill.RayHit hit = ElectronBombSkill.traceRay(player, eye, end);
            LivingEntity target = hit.entity();
            // 命中实体则瞄准其眼高比例处，否则朝射线落点
            dest = target != null
                    ? target.position().add(0, target.getEyeHeight()
                    * PlasmaCannonRules.TARGET_EYE_FRACTION, 0)
                    : hit.end();

            phase = Phase.FLYING;
            setCooldown(PlasmaCannonRules.cooldown(exp));

            CompoundTag data = new CompoundTag();
            data.put(POS_KEY, vec(ball));
            data.put(DEST_KEY, vec(dest));
            sendEffect(CHANNEL_FIRE, data);
        }

        /**
         * Checks run in this order: an unloaded next position detonates in place before any clip,
         * a collision on the segment detonates at the hit point, and only then does the ball move.
         * With SPEED 1 and a destination 50 blocks away, the remaining distance is 1 after 49
         * ticks, below ARRIVE_DIST, so it explodes at dest.
         */
        private void fly() {
            flightTicks++;
            double[] next = PlasmaCannonRules.step(
                    new double[]{ball.x, ball.y, ball.z}, new double[]{dest.x, dest.y, dest.z});
            Vec3 to = new Vec3(next[0], next[1], next[2]);
            // 下一步进入未加载区域——原地起爆
            if (!level.isLoaded(BlockPos.containing(to))) {
                explode(ball);
                return;
            }
            Vec3 hit = collide(ball, to);
            if (hit != null) {
                explode(hit);
                return;
            }
            ball = to;
            double left = ball.distanceTo(dest);
            if (PlasmaCannonRules.arrived(left, flightTicks)) {
                // Close arrival snaps the blast to dest; a timeout at MAX_FLIGHT_TICKS detonates
                // wherever the ball is.
                explode(left < PlasmaCannonRules.ARRIVE_DIST ? dest : ball);
                return;
            }
            // Position syncs go out on flight ticks 5, 10, 15 and so on.
            if (flightTicks % PlasmaCannonRules.SYNC_INTERVAL == 0) {
                CompoundTag data = new CompoundTag();
                data.put(POS_KEY, vec(ball));
                sendEffect(CHANNEL_SYNC, data);
            }
        }

        /** 本 Tick 段内最近的方块/实体碰点；无则 null（包围盒相交点；起点已在盒内则取起点）。 */
        @Nullable
        private Vec3 collide(Vec3 from, Vec3 to) {
            // Keeps the nearest hit by squared distance from the segment start, comparing the
            // block clip against every targetable entity in the segment's box grown by 1; the
            // caster is excluded from the entity query.
            ServerPlayer player = getPlayer();
            BlockHitResult blockHit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            Vec3 best = blockHit.getType() == HitResult.Type.MISS ? null : blockHit.getLocation();
            double bestDist = best == null ? Double.MAX_VALUE : from.distanceToSqr(best);
            for (Entity entity : level.getEntities(player, new net.minecraft.world.phys.AABB(from, to)
                    .inflate(1.0), SkillTargets::isTargetable)) {
                AABB box = entity.getBoundingBox();
                // 起点已在盒内也算命中
                Vec3 point = box.contains(from) ? from : box.clip(from, to).orElse(null);
                if (point != null && from.distanceToSqr(point) < bestDist) {
                    best = point;
                    bestDist = from.distanceToSqr(point);
                }
            }
            return best;
        }

        /**
         * The volatile testRadii is read once, so both radii come from the same snapshot. Entity
         * damage uses DAMAGE_RADIUS (10) by default, while block breaking uses radius(exp), 12 to
         * 15. terminate runs last, so STOP follows EXPLODE.
         */
        public void explode(Vec3 at) {
            if (exploded || isTerminated()) {
                return;
            }
            exploded = true;
            TestRadii radii = testRadii;
            double damageRadius = radii != null ? radii.damage() : PlasmaCannonRules.DAMAGE_RADIUS;
            float radius = radii != null ? radii.explosion() : PlasmaCannonRules.radius(exp);
            hurtSomething = damageAround(at, damageRadius);
            brokenBlocks = PlasmaCannonEvents.detonate(getPlayer(), getSkill(), level, at, radius);
            // EXP 每次爆炸只结算一次，多目标/多方块不叠加
            float gain = PlasmaCannonRules.expGain(hurtSomething, brokenBlocks > 0);
            if (gain > 0) {
                addSkillExp(gain);
            }

            CompoundTag data = new CompoundTag();
            data.put(POS_KEY, vec(at));
            sendEffect(CHANNEL_EXPLODE, data);
            terminate();
        }

        /** 对半径内生物造成伤害，经 VecDamage 结算；返回是否伤到任一实体。 */
        private boolean damageAround(Vec3 at, double radius) {
            ServerPlayer player = getPlayer();
            boolean hurt = false;
            for (Entity entity : level.getEntities(player,
                    new net.minecraft.world.phys.AABB(at, at).inflate(radius),
                    e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator())) {
                // 按包围盒最近点判定距离，超出半径者不受伤
                if (nearestDistanceSq(entity.getBoundingBox(), at) > radius * radius) {
                    continue;
                }
                if (VecDamage.attack(player, getSkill(), ModDamageTypes.PLASMA_CANNON, entity,
                        PlasmaCannonRules.damage(exp))) {
                    hurt = true;
                }
            }
            return hurt;
        }

        /** 包围盒上距点最近的点的距离平方（盒含该点时为 0）——爆炸范围按包围盒而非中心点判定。 */
        private static double nearestDistanceSq(AABB box, Vec3 p) {
            double x = Mth.clamp(p.x, box.minX, box.maxX);
            double y = Mth.clamp(p.y, box.minY, box.maxY);
            double z = Mth.clamp(p.z, box.minZ, box.maxZ);
            return p.distanceToSqr(x, y, z);
        }

        /**
         * 100 + 20 = 120 blocks.
         */
        @Override
        protected double getEffectRange() {
            // 炮弹可飞离发射者约 RANGE，再留出余量
            return PlasmaCannonRules.RANGE + 20;
        }

        /**
         * Runs for every termination reason, including cancelled charges and the end of explode.
         */
        @Override
        protected void onTerminated(TerminationReason reason) {
            sendEffect(CHANNEL_STOP, new CompoundTag());
        }

        private static CompoundTag vec(Vec3 v) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", v.x);
            tag.putDouble("y", v.y);
            tag.putDouble("z", v.z);
            return tag;
        }
    }
}
