package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.common.SafeTeleportRules;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModSounds;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 瞬移 (Flashing): a toggle skill. Starting it costs overload and CP; while active the
 * player can jump left/right/forward/back up to {@link FlashingRules#distance} blocks,
 * each jump costing CP and granting a little EXP. When it ends (toggle-off or the tick
 * cap) a cooldown starts.
 *
 * The server recomputes every destination from the player's own look direction; the
 * client only chooses which of the four directions.
 */
public class FlashingSkill extends Skill {

    /** Remote → local: toggle start {@code {max}}. */
    public static final String CHANNEL_START = "start";
    /** Local → remote: barrier jump {@code {dir: int}}. */
    public static final String CHANNEL_JUMP = "jump";
    /** Remote → nearby: landing effect {@code {from: vec, to: vec}}. */
    public static final String CHANNEL_PERFORM = "perform";

    public static final String MAX_TICKS_KEY = "max";
    public static final String DIR_KEY = "dir";
    public static final String FROM_KEY = "from";
    public static final String TO_KEY = "to";

    private static final int FALL_GUARD_MARGIN = 20;

    public FlashingSkill(Properties props) { super(props); }

    @Override public SkillContext createContext(ServerPlayer player) { return new FlashingContext(player, this); }

    @Override public boolean isToggle() { return true; }

    /**
     * Where a jump in {@code dir} from the player's current spot lands, or empty when no
     * safe spot is found. The sweep and back-off math live in {@link FlashingRules} and
     * {@link SafeTeleportRules}.
     */
    public static Optional<Vec3> destination(Player player, FlashingRules.Dir dir, double distance) {
        // Yaw and pitch are in degrees, as FlashingRules.direction expects. The path always comes
        // from the server-side rotation, never from client coordinates.
        double[] d = FlashingRules.direction(dir, player.getYRot(), player.getXRot());
        Vec3 unit = new Vec3(d[0], d[1], d[2]);
        Level level = player.level();
        Vec3 from = player.position();
        AABB box = SafeTeleport.boxAt(player, from);
        // The player's collision box is swept along the path, so a jump stops short of walls
        // instead of passing through them.
        double free = FlashingRules.sweep(distance, t -> isFree(level, player, box.move(unit.scale(t))));
        // The swept distance goes to backOff with MIN_JUMP and 0.25. A candidate t is accepted
        // only where isSafeSpot holds for feet at that point; otherwise the result is empty.
        return SafeTeleportRules.backOff(free, FlashingRules.MIN_JUMP, 0.25,
                t -> {
                    Vec3 feet = from.add(unit.scale(t));
                    return SafeTeleport.isSafeSpot(level, player, feet) ? Optional.of(feet) : Optional.empty();
                });
    }

    private static boolean isFree(Level level, Player player, AABB box) {
        // Positions below the world floor, outside the world border and over unloaded chunks all
        // count as blocked, like real collisions, so the sweep halts before any of them.
        return box.minY >= level.getMinBuildHeight()
                && level.getWorldBorder().isWithinBounds(box)
                && level.hasChunksAt((int) Math.floor(box.minX), (int) Math.floor(box.minZ),
                (int) Math.floor(box.maxX), (int) Math.floor(box.maxZ))
                && level.noCollision(player, box);
    }

    public static final class FlashingContext extends SkillContext {

        /**
         * Field initialisers capture exp once, when the context is built. Every cost, the tick cap
         * and the cooldown use the EXP at start, even after jumps add more.
         */
        private final float exp = getSkillExp();
        private final int maxTicks = FlashingRules.maxTicks(exp);
        private boolean started;
        private float overloadKeep;
        private int jumps;

        FlashingContext(ServerPlayer player, FlashingSkill skill) { super(player, skill); }

        public boolean isStarted() { return started; }

        public int jumps() { return jumps; }

        @Override
        protected void onKeyDown() {
            // On failure nothing else runs and started stays false, so onTerminated sets no
            // cooldown.
            if (!consume(FlashingRules.startOverload(exp), FlashingRules.startCp(exp))) {
                getPlayer().playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                terminate();
                return;
            }
            started = true;
            // This is read after consume, so the kept level already includes the start overload.
            overloadKeep = CPData.get(getPlayer()).getOverload();
            CompoundTag data = new CompoundTag();
            data.putInt(MAX_TICKS_KEY, maxTicks);
            sendToLocal(CHANNEL_START, data);
        }

        @Override
        protected void tick() {
            ServerPlayer player = getPlayer();
            // hold the overload at least at its level right after starting
            CPData.get(player).raiseOverloadTo(overloadKeep);
            MagMovementSkill.resetFlying(player);
            // The cap was fixed at start. For example, exp 0.5 gives 105 ticks.
            if (getTicksAlive() >= maxTicks) terminate();
        }

        @Override
        protected void onClientMessage(String channel, CompoundTag data) {
            // Jump messages are ignored if they arrive before a paid start, on another channel, or
            // with an out-of-range dir. The client only ever picks a direction.
            if (!started || !CHANNEL_JUMP.equals(channel)) return;
            FlashingRules.Dir dir = FlashingRules.Dir.byId(data.getInt(DIR_KEY));
            if (dir == null) return;
            jump(dir);
        }

        public boolean jump(FlashingRules.Dir dir) {
            ServerPlayer player = getPlayer();
            Optional<Vec3> dest = destination(player, dir, FlashingRules.distance(exp));
            // The destination is checked before consuming, so a jump with no safe spot costs no
            // CP. Jumps never add overload.
            if (dest.isEmpty() || !consume(0f, FlashingRules.jumpCp(exp))) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                return false;
            }
            // Captured before the teleport, so the effect carries the pre-jump position.
            Vec3 from = player.position();
            Vec3 to = dest.get();
            CompoundTag effect = new CompoundTag();
            MagMovementSkill.writeVec(effect, FROM_KEY, from);
            MagMovementSkill.writeVec(effect, TO_KEY, to);
            sendEffect(CHANNEL_PERFORM, effect);
            SafeTeleport.teleport(player, to);
            SafeTeleport.guardFall(player, 60);
            addSkillExp(FlashingRules.JUMP_EXP);
            jumps++;
            sendToLocal(CHANNEL_JUMP, new CompoundTag());
            return true;
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // The started flag makes the cooldown apply once, and only for a cast whose start was
            // paid.
            if (started) {
                started = false;
                setCooldown(FlashingRules.cooldown(exp));
            }
        }
    }
}
