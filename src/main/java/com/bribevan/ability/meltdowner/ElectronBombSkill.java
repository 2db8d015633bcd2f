/*
 * Electron bomb skill. A key press picks a random ball offset, queues a shot in ElectronBombShots,
 * starts the cooldown, sends a ball effect and ends its context at once. The static helpers are
 * shared with ElectronBombShots and ElectronMissileSkill. aimPoint picks the target point along
 * the player's view, traceRay works out what a ray from a ball hits, and vec/readVec carry
 * positions in effect NBT. The constants name the effect channels and NBT keys.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.electromaster.ArcGenSkill;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 电子炮（Electron Bomb）：按下时在玩家身边随机位置生成电子球，生命周期末尾朝视线前方
 * （15 格内视线上的生物的眼睛，否则视线命中点或终点）发射射线。每发独立于技能上下文，
 * 由 ElectronBombShots 在服务端定时发射；按下后立即进入冷却。
 * 仅对生物造成伤害。经验增益：每发伤害到生物 +0.005。
 */
public class ElectronBombSkill extends Skill {

    public static final String CHANNEL_BALL = "ball";
    public static final String CHANNEL_RAY = "ray";
    public static final String LIFE_KEY = "life";
    public static final String OFFSET_KEY = "offset"; // vec3
    /**
     * FROM_KEY and TO_KEY hold vec tags for the two ends of a ray, both here and in
     * ElectronMissileSkill's attack effect.
     */
    public static final String FROM_KEY = "from";
    public static final String TO_KEY = "to";

    public ElectronBombSkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ElectronBombContext(player, this);
    }

    /** 光线命中结果：命中的生物与光线终点。 */
    public record RayHit(@Nullable LivingEntity entity, Vec3 end) {}

    /** 预期击中点：视线上的生物的眼睛，否则视线命中点，未命中时为射程终点。 */
    public static Vec3 aimPoint(Player player) {
        // Traces up to RANGE blocks through ArcGenSkill.trace, ignoring fluids. Only a
        // LivingEntity hit moves the aim to its eyes; a hit on any other entity falls through to
        // the hit location.
        HitResult trace = ArcGenSkill.trace(player, ElectronBombRules.RANGE,
            ClipContext.Fluid.NONE);
        if(trace instanceof EntityHitResult ehr && ehr.getEntity() instanceof LivingEntity)
            return ((LivingEntity)ehr.getEntity()).getEyePosition();
        // On a miss, the aim is the point RANGE blocks along the view from the eyes, so 15 blocks
        // straight ahead.
        if(trace.getType() == HitResult.Type.MISS)
            return player.getEyePosition().add(
                player.getViewVector(1).scale(ElectronBombRules.RANGE));
        return trace.getLocation();
    }

    /**
     * 射线命中结算：终点为首个阻挡方块（否则 to），取射线上离起点最近的可攻击生物；
     * 起点在包围框内时按距离 0 算。
     */
    public static RayHit traceRay(Player player, Vec3 from, Vec3 to) {
        Level level = player.level();
        // Blocks are clipped by their collision shape and fluids are ignored, so the ray stops at
        // the first solid surface or else reaches to.
        BlockHitResult blockHit = level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 limit = blockHit.getType() == HitResult.Type.MISS ? to : blockHit.getLocation();

        // Starts with the ray end as the distance to beat. Squared distances keep the ordering
        // without square roots.
        double bestDist = from.distanceToSqr(limit);
        LivingEntity best = null;
        Vec3 bestPos = limit;

        // The search box covers the whole segment plus 1.3 blocks on each side, which is wider
        // than the 0.3 hitbox inflation, so entities near the ray are still found.
        AABB search = new AABB(from, limit).inflate(1.3);
        for(Entity entity : level.getEntities(player, search, SkillTargets::isTargetable)) {
            AABB box = entity.getBoundingBox().inflate(ElectronBombRules.HITBOX_INFLATE);
            // A box that already contains from counts as distance 0. Otherwise the point where the
            // segment enters the inflated box is used.
            Vec3 hitPos = box.contains(from) ? from
                : box.clip(from, limit).orElse(null);
            if(hitPos == null) continue;
            double dist = from.distanceToSqr(hitPos);
            // The <= means an entity exactly at the limit wins over the block. Among equal
            // distances, a later entity in the iteration replaces an earlier one.
            if(dist <= bestDist) {
                bestDist = dist;
                best = (LivingEntity)entity;
                bestPos = hitPos;
            }
        }
        // With no entity found, best is null and bestPos is the block hit or to.
        return new RayHit(best, bestPos);
    }

    static CompoundTag vec(Vec3 v) {
        // Stores the components under x, y and z, which are the keys readVec reads back.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x);
        tag.putDouble("y", v.y);
        tag.putDouble("z", v.z);
        return tag;
    }

    public static Vec3 readVec(CompoundTag tag) {
        return new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }

    /**
     * Lasts for a single key press. exp is read once when the context is created, so every value
     * for this shot comes from that snapshot.
     */
    private static final class ElectronBombContext extends SkillContext {
        private final ElectronBombSkill skill;
        private final float exp;

        ElectronBombContext(ServerPlayer player, ElectronBombSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            ServerPlayer player = getPlayer();
            RandomSource random = player.getRandom();
            // The yaw is converted to radians for ballOffset, which turns the ball's position with
            // the player's facing.
            double yaw = Math.toRadians(player.getYRot());
            double[] o = ElectronBombRules.ballOffset(yaw, random.nextDouble(),
                random.nextDouble(), random.nextDouble());
            Vec3 offset = new Vec3(o[0], o[1], o[2]);

            // 交给服务端定时器发射，与本上下文解绑。
            ElectronBombShots.add(player, skill, exp, offset);
            // 发射节奏由冷却时间控制（见 ElectronBombRules.cooldownTicks）。
            setCooldown(ElectronBombRules.cooldownTicks(exp));

            // The ball effect carries the lifetime from life(exp) and the same offset the queued
            // shot fires from. The shot fires FIRE_OFFSET ticks before that lifetime ends.
            CompoundTag data = new CompoundTag();
            data.putInt(LIFE_KEY, ElectronBombRules.life(exp));
            data.put(OFFSET_KEY, vec(offset));
            sendEffect(CHANNEL_BALL, data);
            terminate();  // 无持续占用，立即结束上下文
        }
    }
}
