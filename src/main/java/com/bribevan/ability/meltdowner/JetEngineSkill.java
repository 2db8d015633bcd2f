/*
 * Jet Engine is a charge-then-dash skill. Each use gets a JetEngineContext: while the key is held
 * it only checks that the CP cost could be paid, and on release it pays, picks a block-targeted
 * destination, sets the cooldown and marks itself flying. tick() then counts flight ticks, keeps
 * the player unmounted with fall distance cleared, and sweeps the box between the last and current
 * positions to damage entities, ending once FLIGHT_TICKS is reached. activeDash lets other code
 * find a flying context.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Jet Engine. Holding the key only checks the CP cost; releasing pays it and
 * starts a dash whose {@code tick()} damages entities along the way.
 */
public class JetEngineSkill extends Skill {

    /**
     * CHANNEL_DASH sends both takeoff and destination (START_KEY, DEST_KEY) to the local client
     * but only the destination on the effect channel; CHANNEL_STOP always goes with an empty tag.
     */
    public static final String CHANNEL_DASH = "dash";
    public static final String CHANNEL_STOP = "stop";
    public static final String START_KEY = "start";
    public static final String DEST_KEY = "dest";

    public JetEngineSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new JetEngineContext(player, this);
    }

    // --- shared geometry ---

    /** Block-targeted destination: the first block hit along the view, or the full reach. */
    public static Vec3 destination(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 target = eye.add(player.getViewVector(1f).scale(JetEngineRules.REACH));
        // Clips against block collision shapes and ignores fluids, so water does not stop the
        // destination; on a miss the point lies the full 12 blocks along the view from the eye.
        var hit = player.level().clip(new ClipContext(
                eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS
                ? target : hit.getLocation();
    }

    /** Targetable entities whose forgiving hitbox crosses the dash segment. */
    public static List<LivingEntity> sweptTargets(Player player, Vec3 last) {
        // The box grows from the current bounding box back toward the previous position, so it
        // covers the path since last tick; a move from x=0 to x=3 gives an offset of -3,
        // stretching the box 3 blocks in -x, then 0.3 wider on each side.
        AABB swept = player.getBoundingBox()
                .expandTowards(last.subtract(player.position()))
                .inflate(JetEngineRules.HIT_MARGIN);
        List<LivingEntity> hits = new ArrayList<>();
        for (Entity entity : player.level().getEntities(player, swept, SkillTargets::isTargetable)) {
            hits.add((LivingEntity) entity);
        }
        return hits;
    }

    /** Active dash owned by this player. */
    @Nullable
    public static JetEngineContext activeDash(Player player) {
        // Returns the first live context that is already flying; a context still being held has
        // flying false and is skipped, and null means no dash.
        for (SkillContext context : SkillContexts.active(player).snapshot()) {
            if (context instanceof JetEngineContext dash && !dash.isTerminated() && dash.flying) {
                return dash;
            }
        }
        return null;
    }

    public static final class JetEngineContext extends SkillContext {

        private final JetEngineSkill skill;
        private final float exp;
        /**
         * Holds the ids of entities damaged during this dash; an id is added only after
         * MdDamage.attack reports a hit, so an unhurt target is tried again next tick.
         */
        private final Set<Integer> hit = new HashSet<>();
        private boolean flying;
        private int flightTicks;
        private Vec3 lastPos = Vec3.ZERO;
        private Vec3 dest = Vec3.ZERO;

        JetEngineContext(ServerPlayer player, JetEngineSkill skill) {
            super(player, skill);
            this.skill = skill;
            this.exp = getSkillExp();
        }

        public Vec3 destination() {
            return dest;
        }

        public int flightTicks() {
            return flightTicks;
        }

        @Override
        protected void onKeyDown() {
            // Check without spending; the cost is consumed on release.
            if (!canConsume(0f, JetEngineRules.cpToHold(exp))) {
                terminate();
            }
        }

        /**
         * Rechecks on every held tick, so a CP drop while charging ends the context before
         * anything is paid.
         */
        @Override
        protected void onKeyTick() {
            if (!canConsume(0f, JetEngineRules.cpToHold(exp))) {
                terminate();
            }
        }

        @Override
        protected void onKeyUp() {
            // Payment comes first: on failure the context ends with no cooldown, experience or
            // flight. Dismounting happens before reading the position, so the takeoff point is the
            // player's own.
            if (!consume(JetEngineRules.overload(exp), JetEngineRules.cpCost(exp))) {
                terminate();
                return;
            }
            ServerPlayer player = getPlayer();
            player.stopRiding();
            Vec3 from = player.position();
            dest = JetEngineSkill.destination(player);
            addSkillExp(JetEngineRules.EXP_GAIN);
            setCooldown(JetEngineRules.cooldown(exp));
            flying = true;
            lastPos = from;
            player.resetFallDistance();
            MagMovementSkill.resetFlying(player);

            CompoundTag local = new CompoundTag();
            MagMovementSkill.writeVec(local, START_KEY, from);
            MagMovementSkill.writeVec(local, DEST_KEY, dest);
            sendToLocal(CHANNEL_DASH, local);
            CompoundTag effect = new CompoundTag();
            MagMovementSkill.writeVec(effect, DEST_KEY, dest);
            sendEffect(CHANNEL_DASH, effect);
        }

        @Override
        protected void tick() {
            if (!flying) {
                return;
            }
            ServerPlayer player = getPlayer();
            // The counter rises before the check, so flightOver ends the dash on the 15th ticked
            // call (8 travel ticks plus 7). Dismounting and resetting fall distance each tick keep
            // a mount or drop during flight from carrying over.
            flightTicks++;
            player.stopRiding();
            player.resetFallDistance();
            MagMovementSkill.resetFlying(player);
            sweep(player);
            if (JetEngineRules.flightOver(flightTicks)) {
                terminate();
            }
        }

        private void sweep(ServerPlayer player) {
            Vec3 current = player.position();
            // Skip the sweep after a teleport-sized jump.
            if (current.distanceTo(lastPos) <= 24.0D) {
                for (LivingEntity target : sweptTargets(player, lastPos)) {
                    if (!hit.contains(target.getId())
                            && MdDamage.attack(player, skill, ModDamageTypes.JET_ENGINE, target,
                                    JetEngineRules.damage(exp))) {
                        // Each entity is damaged at most once per dash.
                        hit.add(target.getId());
                    }
                }
            }
            // lastPos advances even when the sweep was skipped, so after a jump of more than 24
            // blocks the next sweep starts from the new spot.
            lastPos = current;
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // A context that ends before release never flew and sends no stop effect. On death or
            // logout the stop effect still goes out, but fall and flying state are left alone.
            if (!flying) {
                return;
            }
            flying = false;
            sendEffect(CHANNEL_STOP, new CompoundTag());
            if (reason == TerminationReason.DEATH || reason == TerminationReason.LOGOUT) {
                return;
            }
            ServerPlayer player = getPlayer();
            player.resetFallDistance();
            MagMovementSkill.resetFlying(player);
        }
    }
}
