package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 방향 가속 (Vector Acceleration) — 벡터조작. The player is shot along their own
 * heading after holding the key for up to a second (the hold scales the launch
 * speed). Hold to charge, release to launch. A big CP and one-shot Overload cost
 * makes it a mobility burst, not something to farm. The launch happens on
 * key-release, together with a fall-damage guard.
 */
public class VecAccelSkill extends Skill {
    public VecAccelSkill(Properties properties) {
        super(properties);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new VecAccelContext(player, this);
    }

    /** Whether the player is standing on the ground (a block within reach below). */
    public static boolean blockBelow(Player player) {
        Vec3 from = player.position();
        Vec3 to = from.add(0, -VecAccelRules.GROUND_REACH, 0);
        // Fluid.ANY makes water or lava within 2 blocks count as ground. OUTLINE tests block
        // outline shapes.
        return player.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY, player)).getType() != HitResult.Type.MISS;
    }

    private static final class VecAccelContext extends SkillContext {
        /**
         * Read once when the context is built, so exp gained by this launch only changes the next
         * use's costs.
         */
        private final float exp = getSkillExp();

        VecAccelContext(ServerPlayer player, VecAccelSkill skill) {
            super(player, skill);
        }

        @Override
        protected void onKeyUp() {
            // Runs on every release. A refused launch still terminates the context, but sets no
            // cooldown and gives no exp.
            launch();
            terminate();
        }

        private void launch() {
            ServerPlayer player = getPlayer();
            // The ground check comes before consume, so a refused launch never reaches the charge.
            if (!VecAccelRules.canUse(exp, blockBelow(player))) return;
            if (!consume(VecAccelRules.overload(exp), VecAccelRules.cp(exp))) return;

            // Hold time is the context's age in ticks, and charge caps it at 20.
            double speed = VecAccelRules.speed(getTicksAlive());
            double[] dir = VecAccelRules.direction(player.getYRot(), player.getXRot());
            player.stopRiding(); // dismount so the velocity applies to the player
            player.setDeltaMovement(dir[0] * speed, dir[1] * speed, dir[2] * speed);
            player.hurtMarked = true; // push the velocity to the client
            // Clears fall distance gathered before the launch; the guard below covers the flight
            // after it.
            player.resetFallDistance();
            SafeTeleport.guardFall(player, VecAccelRules.FALL_GUARD_TICKS);
            MagMovementSkill.resetFlying(player);

            addSkillExp(VecAccelRules.EXP);
            setCooldown(VecAccelRules.cooldownTicks(exp));
            // A null player argument sends the sound to every nearby player, the launcher
            // included.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.VM_VEC_ACCEL.get(), SoundSource.PLAYERS, VecAccelRules.SOUND_VOLUME, 1.0F);
        }
    }
}
