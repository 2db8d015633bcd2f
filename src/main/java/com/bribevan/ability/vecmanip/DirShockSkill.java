/*
 * Lets the player hold a key and, on release, strike the first entity within 3 blocks of their
 * view with damage and a directional knockback. Each activation gets its own server-side context.
 * Holding for 200 ticks or more ends it with no strike. On key up, the strike happens only if
 * DirShockRules accepts the hold time. The context then ends either way. A strike first pays
 * overload and CP and sets the cooldown, then ray-traces, damages, pushes, grants experience and
 * sends a hit effect to clients.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** 矢量直击：按住起势，松开时对视线前方 3 格内的目标造成伤害并方向性击退。 */
public class DirShockSkill extends Skill {

    /** 按住的最长时长（tick），超时自动结束 */
    private static final int CHARGE_TICKS = 200;

    /** 命中效果通道 */
    public static final String CHANNEL_HIT = "hit";
    /** 效果数据键：命中实体 id */
    public static final String TARGET_KEY = "target";

    public DirShockSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new DirShockContext(player, this);
    }

    private static final class DirShockContext extends SkillContext {
        /**
         * Read once when the context is built, after the superclass constructor has run, so cost,
         * damage and knockback of this activation all use the same value even after addSkillExp
         * raises it.
         */
        private final float exp = getSkillExp();

        DirShockContext(ServerPlayer player, DirShockSkill skill) {
            super(player, skill);
        }

        @Override
        protected void tick() {
            // At the standard 20 ticks per second this is a 10-second hold limit.
            if (getTicksAlive() >= CHARGE_TICKS) { // 按住超时，结束
                terminate();
            }
        }

        @Override
        protected void onKeyUp() {
            // terminate runs whether or not the hold was accepted, so every key release ends the
            // context.
            if (DirShockRules.serverHoldAccepted(getTicksAlive())) {
                punch(); // 按住时长合格才出手
            }
            terminate();
        }

        private void punch() {
            ServerPlayer player = getPlayer();
            float cp = DirShockRules.cp(exp);
            float overload = DirShockRules.overload(exp);
            // 扣除过载与 CP；不足则提示拒绝
            if (!consume(overload, cp)) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            // Cooldown and resources are committed before the ray trace, so a punch that hits
            // nothing still costs CP, overload and cooldown.
            setCooldown(DirShockRules.cooldownTicks(exp));
            player.swing(InteractionHand.MAIN_HAND, true);

            // 沿视线 3 格射线取命中实体
            Vec3 eye = player.getEyePosition();
            // The view vector is unit length, so the ray is exactly 3 blocks; looking along +x
            // gives end = eye + (3, 0, 0).
            Vec3 end = eye.add(player.getViewVector(1.0F).scale(3.0));
            Entity target = ElectronBombSkill.traceRay(player, eye, end).entity();
            if (target == null) {
                return;
            }
            // Knockback, experience and the effect only follow when VecDamage.attack reports
            // success.
            if (VecDamage.attack(player, getSkill(), ModDamageTypes.DIR_SHOCK, target, DirShockRules.damage(exp))) {
                push(player, target);
                addSkillExp(0.0035F);

                CompoundTag data = new CompoundTag();
                // Only the numeric entity id is sent, so clients must resolve it against their own
                // entity list.
                data.putInt(TARGET_KEY, target.getId()); // 命中实体 id
                sendEffect(CHANNEL_HIT, data);
            }
        }

        /** 方向性击退（速度计算见 {@link DirShockRules#knockbackVelocity}） */
        private void push(ServerPlayer player, Entity target) {
            Vec3 cur = target.getDeltaMovement();
            // Eye and feet positions of both entities plus the target's current velocity go in as
            // plain arrays, and the returned array holds the new x, y, z velocity.
            double[] nv = DirShockRules.knockbackVelocity(
                    vec(player.getEyePosition()), vec(target.getEyePosition()),
                    vec(player.position()), vec(target.position()),
                    new double[]{cur.x, cur.y, cur.z}, exp);

            if (DirShockRules.knockbackEnabled(exp)) { // 击退生效时略微抬起目标
                target.setPos(target.getX(), target.getY() + 0.1, target.getZ());
            }
            target.setDeltaMovement(nv[0], nv[1], nv[2]);
            // Without hurtMarked the new velocity would stay on the server and the client would
            // not see the knock.
            target.hurtMarked = true; // 速度变更须标脏才会同步到客户端
        }

        /**
         * Converts Vec3 to the double[] form that DirShockRules takes.
         */
        private static double[] vec(Vec3 v) {
            return new double[]{v.x, v.y, v.z};
        }
    }

}
