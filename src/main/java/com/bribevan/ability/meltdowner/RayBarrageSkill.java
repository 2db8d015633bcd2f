/*
 * Fires a one-shot beam when the key is pressed. After paying overload and CP, it either spends a
 * Silbarn the player is looking at within 20 blocks to hit every victim in a forward fan, or
 * traces a single 20-block ray and hits only the entity it strikes. fanTargets supplies the fan
 * list, and RayBarrageRules supplies costs, damage, angles, experience and cooldown. The result is
 * packed into one NBT tag sent on the shot channel. The context ends itself after the single
 * press, so no tick handling is involved.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 射线连射.
 *
 * 按下即释放一次: 视线 20 格内瞄准到 Silbarn 且其可被消耗时, 对正面扇形内的目标各造成一次伤害;
 * 否则沿视线射出单束射线, 只伤害被击中的实体.
 */
public class RayBarrageSkill extends Skill {

    /**
     * Effect channel name; the client receives one message on it per cast whose cost was paid,
     * carrying the keys below.
     */
    public static final String CHANNEL_SHOT = "shot";

    /**
     * NBT keys of the shot payload: from and to are the main beam's endpoints, and barn flags the
     * fan branch. barn_pos, yaw, pitch and targets are written only when barn is true.
     */
    public static final String FROM_KEY = "from";
    public static final String TO_KEY = "to";
    public static final String BARN_KEY = "barn";
    public static final String BARN_POS_KEY = "barn_pos";
    public static final String YAW_KEY = "yaw";
    public static final String PITCH_KEY = "pitch";
    public static final String TARGETS_KEY = "targets";
    /** 发给客户端的目标点数量上限 */
    public static final int MAX_TARGET_RAYS = 32;

    public RayBarrageSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new RayBarrageContext(player, this);
    }

    /** 可被攻击的目标 (排除盔甲架) */
    static boolean isVictim(Entity e) {
        // Armor stands are excluded on top of the shared targeting check, so both the fan and the
        // single ray skip them.
        return SkillTargets.isTargetable(e) && !(e instanceof ArmorStand);
    }

    /** 玩家面前扇形内的目标. */
    public static List<LivingEntity> fanTargets(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        double vYaw = RayBarrageRules.yawOf(look.x, look.z);
        double vPitch = RayBarrageRules.pitchOf(look.x, look.y, look.z);

        // A cube reaching 21 blocks each way from the eye is only a coarse prefilter for the
        // entity query; isInFan, tested against each entity's bounding-box center, decides
        // membership.
        AABB box = new AABB(eye, eye).inflate(21.0);
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : player.level().getEntities(player, box,
                    RayBarrageSkill::isVictim)) {
            Vec3 c = e.getBoundingBox().getCenter();
            if (RayBarrageRules.isInFan(eye.x, eye.y, eye.z, vYaw, vPitch,
                    c.x, c.y, c.z)) {
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    private static final class RayBarrageContext extends SkillContext {

        private final RayBarrageSkill skill;
        private final float exp;

        RayBarrageContext(ServerPlayer player, RayBarrageSkill skill) {
            super(player, skill);
            this.skill = skill;
            // Experience is read once when the context is created, so the experience added later
            // in onKeyDown does not change this cast's cost, damage or cooldown.
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            // Costs are paid before anything is aimed, so a cast that hits nothing still spends
            // overload and CP; if payment fails, the context ends without sending any effect.
            if (!consume(RayBarrageRules.overload(exp), RayBarrageRules.cp(exp))) {
                terminate();
                return;
            }

            ServerPlayer player = getPlayer();
            Vec3 eye = player.getEyePosition();
            SilbarnEntity barn = SilbarnEntity.findLookedAt(
                    player, 20.0);

            CompoundTag data = new CompoundTag();
            data.put(FROM_KEY, ElectronBombSkill.vec(eye));

            boolean hit = false;
            // consume() is called only when a Silbarn was found; if it returns false, the press
            // falls through to the single-ray branch.
            if (barn != null && barn.consume()) {
                // 射线打在 Silbarn 上: 伤害面前扇形内的所有目标
                ListTag targets = new ListTag();
                float s = RayBarrageRules.damageFan(exp);
                for (LivingEntity e : fanTargets(player)) {
                    if (MdDamage.attack(player, skill, ModDamageTypes.RAY_BARRAGE,
                            e, s)) {
                        hit = true;
                        // Every fan target is damaged, but only the first 32 successful hits get a
                        // ray point in the payload, which bounds the packet size.
                        if (targets.size() < MAX_TARGET_RAYS) {
                            targets.add(ElectronBombSkill.vec(
                                    e.getBoundingBox().getCenter()));
                        }
                    }
                }
                Vec3 barnPos = barn.getCenter();
                // 主射线终点落在 Silbarn 上
                data.put(TO_KEY, ElectronBombSkill.vec(barnPos));
                data.putBoolean(BARN_KEY, true);
                data.put(BARN_POS_KEY, ElectronBombSkill.vec(barnPos));
                Vec3 look = player.getViewVector(1f);
                data.putFloat(YAW_KEY,
                        (float) RayBarrageRules.yawOf(look.x, look.z));
                data.putFloat(PITCH_KEY,
                        (float) RayBarrageRules.pitchOf(look.x, look.y, look.z));
                data.put(TARGETS_KEY, targets);
            } else {
                Vec3 to = eye.add(player.getViewVector(1f)
                        .scale(20.0));
                // 单束射线: 只伤害被击中的实体
                var ray = ElectronBombSkill.traceRay(player, eye, to);
                Vec3 end = ray.end();
                if (ray.entity() != null && isVictim(ray.entity())) {
                    hit = MdDamage.attack(player, skill, ModDamageTypes.RAY_BARRAGE,
                            ray.entity(), RayBarrageRules.damageDirect(exp));
                    // On a hit, the drawn end moves from the trace point to 60% of the entity's
                    // eye height above its feet; for example, an eye height of 1.62 puts it about
                    // 0.97 blocks up.
                    end = ray.entity().position().add(
                            0, ray.entity().getEyeHeight() * 0.6, 0);
                }
                data.put(TO_KEY, ElectronBombSkill.vec(end));
                data.putBoolean(BARN_KEY, false);
            }

            // hit is true if any attack in either branch reported success, and the returned gain
            // is added only when it is positive.
            float gain = RayBarrageRules.expGain(hit);
            if (gain > 0) addSkillExp(gain);
            setCooldown(RayBarrageRules.cooldown(exp));
            sendEffect(CHANNEL_SHOT, data);

            // 单次释放, 立即结束
            terminate();
        }
    }
}
