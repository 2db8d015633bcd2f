/*
 * Keeps a player locked onto a magnetic block or entity in their line of sight for as long as the
 * key is held. A fresh context is created per player. On key down it aims, pays the overload cost,
 * stores the target and start position, and announces the target. Each held tick pays a per-tick
 * cost, rechecks the target, clears fall and airborne counters, and rebroadcasts state every
 * STATE_INTERVAL ticks. On termination, a locked target earns experience from the straight-line
 * distance covered, and nearby clients get a stop message.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * [磁边移动] 磁场操作 —— 瞄准磁性目标，按住期间向目标移动，松手停止。
 *
 * <p>目标缓存在上下文字段；实体目标跟随实体，方块目标用快照点。</p>
 */
public class MagMovementSkill extends Skill {

    /** 发向自己客户端：锁定的目标（负载 = {@code Target.write()}）。 */
    public static final String TARGET_CHANNEL = "target";
    /** 广播给周边：目标状态刷新（负载 = {@code Target.write()}）。 */
    public static final String STATE_CHANNEL = "state";
    /** 广播给周边：结束时发送（空负载）。 */
    public static final String STOP_CHANNEL = "stop";

    /**
     * ENTITY_KEY holds the entity's numeric id as an int; POINT_KEY holds a nested compound with
     * x, y and z written by writeVec.
     */
    public static final String ENTITY_KEY = "entity";
    public static final String POINT_KEY = "point";

    /** 状态广播的续发间隔（tick）。 */
    public static final int STATE_INTERVAL = 10;

    public MagMovementSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new MagMovementContext(player, this);
    }

    /** 目标快照：实体目标的终点为其眼睛位置，方块目标用构造时的点。 */
    public record Target(@Nullable Entity entity, @Nullable BlockPos block, Vec3 point) {
        /**
         * An entity target is re-read on every call, so the destination follows the entity's
         * current eyes; a block target always returns the hit point captured when aiming.
         */
        public Vec3 destination() {
            return entity != null ? entity.getEyePosition() : point;
        }

        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            // A block target serializes only the point, not its BlockPos, so readers tell the two
            // kinds apart by whether ENTITY_KEY is present.
            if (entity != null) tag.putInt(ENTITY_KEY, entity.getId());
            writeVec(tag, POINT_KEY, point);
            return tag;
        }
    }

    /** 沿视线瞄准可追逐目标：命中磁性方块或实体，按经验过滤。 */
    @Nullable
    public static Target findTarget(ServerPlayer player, float exp) {
        // Aims 25 blocks out; the trace returns whichever of block or entity is nearer along the
        // view line.
        HitResult hit = MagneticTargets.trace(player, 25.0F);
        MagMovementRules.HitKind kind = MagneticTargets.classify(player.level(), hit);
        // A null return means no usable target for this exp, and onKeyDown treats that as a failed
        // activation.
        if (!MagMovementRules.isValidTarget(kind, exp)) return null;
        if (hit instanceof EntityHitResult entityHit) {
            return new Target(entityHit.getEntity(), null, hit.getLocation());
        }
        // Any hit that is not an entity hit is taken as a block hit, keeping both the block
        // position and the exact hit location.
        return new Target(null, ((BlockHitResult) hit).getBlockPos(), hit.getLocation());
    }

    public static void writeVec(CompoundTag tag, String key, Vec3 vec) {
        CompoundTag v = new CompoundTag();
        v.putDouble("x", vec.x);
        v.putDouble("y", vec.y);
        v.putDouble("z", vec.z);
        tag.put(key, v);
    }

    @Nullable
    public static Vec3 readVec(CompoundTag tag, String key) {
        // A missing key gives null; inside a present compound, a missing axis reads as 0.0.
        if (!tag.contains(key)) return null;
        CompoundTag v = tag.getCompound(key);
        Vec3 vec = new Vec3(v.getDouble("x"), v.getDouble("y"), v.getDouble("z"));
        // NaN or infinite components are rejected as null rather than producing an unusable
        // vector.
        if (!Double.isFinite(vec.x) || !Double.isFinite(vec.y) || !Double.isFinite(vec.z)) return null;
        return vec;
    }

    /** 重置服务端"离地时长"，避免移动期间因悬空被踢出。 */
    public static void resetFlying(ServerPlayer player) {
        // Skipped when the player has no connection.
        if (player.connection != null) player.connection.aboveGroundTickCount = 0;
    }

    /**
     * Holds one activation's state; target being non-null is what marks the skill as active.
     */
    private static final class MagMovementContext extends SkillContext {
        /**
         * exp is captured once at creation, so costs and target checks use that value throughout,
         * even after onTerminated adds experience.
         */
        private final float exp;
        /** 激活时锁定的目标；null 表示未激活。 */
        @Nullable
        private Target target;
        /**
         * Only meaningful once onKeyDown has set target, because both fields are assigned
         * together.
         */
        private Vec3 startPos = Vec3.ZERO;

        MagMovementContext(ServerPlayer player, MagMovementSkill skill) {
            super(player, skill);
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            ServerPlayer player = getPlayer();
            Target found = findTarget(player, exp);
            // Short-circuiting means consume is only tried when a target was found, so a miss
            // costs nothing; the 0 is this step's per-tick share.
            if (found == null || !consume(MagMovementRules.overloadCost(exp), 0)) {
                terminate();
                return;
            }
            // target is assigned only after payment succeeds, which keeps onKeyTick and
            // onTerminated from acting on an unpaid activation.
            target = found;
            startPos = player.position();
            // The aiming player's own client gets TARGET_CHANNEL, while surrounding clients get
            // the same payload on STATE_CHANNEL.
            sendToLocal(TARGET_CHANNEL, found.write());
            sendEffect(STATE_CHANNEL, found.write());
        }

        @Override
        protected void onKeyTick() {
            // The order matters: the per-tick cost is charged before validity is checked, so the
            // tick on which the target becomes invalid is still paid for.
            if (target == null || !consume(0, MagMovementRules.cpPerTick(exp)) || !targetStillValid()) {
                terminate(); // 耗尽 / 目标失效
                return;
            }
            ServerPlayer player = getPlayer();
            // Cleared every tick so hanging in the air neither builds up fall distance nor trips
            // the server's airborne counter.
            player.resetFallDistance();
            resetFlying(player);
            // 周期性刷新广播的目标状态
            if (getTicksAlive() % STATE_INTERVAL == STATE_INTERVAL - 1) {
                // Fires when getTicksAlive() % 10 == 9, that is at ticks 9, 19, 29 and so on, so
                // nearby clients get a refresh every 10 ticks.
                sendEffect(STATE_CHANNEL, target.write());
            }
        }

        /** 实体目标需存活、未移除且与玩家同一世界；方块目标需仍是可用的磁性方块。 */
        private boolean targetStillValid() {
            // An entity target must be alive, not removed and in the same Level object as the
            // player; a block target re-reads the live block state, so breaking or replacing the
            // block ends the skill.
            if (target.entity() != null) {
                Entity entity = target.entity();
                return entity.isAlive() && !entity.isRemoved()
                        && entity.level() == getPlayer().level();
            }
            Level level = getPlayer().level();
            // Uses the exp captured at creation, matching the check made when the target was
            // chosen.
            return MagMovementRules.isValidTarget(
                    MagneticTargets.classify(level.getBlockState(target.block())), exp);
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // A context that never locked a target grants no experience and sends no stop message.
            if (target == null) return; // 未激活，无经验/无清理可做
            ServerPlayer player = getPlayer();
            // Uses straight-line displacement rather than path length: for example, from (0,64,0)
            // to (3,64,4) it passes 5.0 to expGain.
            addSkillExp(MagMovementRules.expGain(player.position().distanceTo(startPos)));
            player.resetFallDistance();
            resetFlying(player);
            // The stop message carries an empty tag; only the channel name signals the end.
            sendEffect(STOP_CHANNEL, new CompoundTag());
        }
    }
}
