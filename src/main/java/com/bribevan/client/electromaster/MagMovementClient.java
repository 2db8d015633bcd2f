package com.bribevan.client.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MagMovementRules;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.ArcPatterns;
import com.bribevan.client.effect.ContinuousArcEffect;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of Mag Movement: a thin arc from the player to the destination (entity eye or
 * point) plus the looping flight sound, driven by "state" and "stop" effect messages.
 *
 * <p>Client prediction: while flying, the local player's context steps its velocity each tick
 * through {@link MagMovementRules#step} toward the destination and writes it to the player.
 * Remote players' arcs and sounds come from effect messages only.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MagMovementClient {
    /** Arc origin height above the caster's feet. */
    private static final double ARC_ORIGIN_HEIGHT = 1.6;
    private static final float LOOP_VOLUME = 1.0F;
    /** Ticks without a state update (~2 s) before a vanished context's visuals are torn down. */
    private static final int STATE_TIMEOUT = 40;
    private static final double MAX_ARC_LENGTH = 30.0;

    private static final Map<Integer, Visual> ACTIVE = new HashMap<>(); // by caster id

    private MagMovementClient() {}

    static void setup() {
        SkillEffects.register(Electromaster.MAG_MOVEMENT.getId(), MagMovementClient::handleEffect);
        // Client context that predicts the local player's flight.
        ClientSkillContexts.registerFactory(Electromaster.MAG_MOVEMENT.getId(), MoveContext::new);
    }

    /** Decoded destination; with an entity id, the point is only the fallback. */
    private record Destination(int entityId, Vec3 point) {
        /**
         * A message without a "point" is dropped entirely. "entity" is optional, and -1 means
         * none.
         */
        static @Nullable Destination read(CompoundTag data) {
            Vec3 point = MagMovementSkill.readVec(data, "point");
            if (point == null) return null;
            int id = data.contains("entity") ? data.getInt("entity") : -1;
            return new Destination(id, point);
        }

        Vec3 resolve(Level level) {
            // A negative id means point only. An id that no longer resolves on this client also
            // falls back to the point.
            if (entityId >= 0) {
                Entity entity = level.getEntity(entityId);
                if (entity != null) return entity.getEyePosition();
            }
            return point;
        }
    }

    private static void handleEffect(Player caster, int contextId, String channel, CompoundTag data) {
        if ("state".equals(channel)) {
            Destination dest = Destination.read(data);
            // A state message without a destination changes nothing, not even the timeout count.
            if (dest == null) return;
            Visual visual = ACTIVE.get(caster.getId());
            // A new visual is built when the context or the player object changes. The old one is
            // stopped first so its sound and arc don't linger.
            if (visual == null || visual.contextId != contextId || visual.caster != caster) {
                if (visual != null) visual.stop();
                visual = new Visual(caster, contextId, dest);
                ACTIVE.put(caster.getId(), visual);
            }
            // Replaced on every update, so the arc end follows the latest destination.
            visual.dest = dest;
            visual.sinceUpdate = 0;
        } else if ("stop".equals(channel)) {
            Visual visual = ACTIVE.get(caster.getId());
            // A stop for an older context is ignored, so it cannot remove a newer flight's
            // visuals.
            if (visual != null && visual.contextId == contextId) {
                ACTIVE.remove(caster.getId());
                visual.stop();
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing counts toward the timeout while the game is paused.
        if (ACTIVE.isEmpty() || mc.isPaused()) return;
        Iterator<Visual> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Visual visual = it.next();
            visual.sinceUpdate++;
            if (visual.sinceUpdate > STATE_TIMEOUT || visual.caster.isRemoved()
                    || visual.caster.level() != mc.level) {
                visual.stop();
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops every visual before clearing, so no loop or arc outlives the connection.
        ACTIVE.values().forEach(Visual::stop);
        ACTIVE.clear();
    }

    /** Local-player prediction of the flight. */
    private static final class MoveContext extends ClientSkillContext {
        /** Last received destination; null until a target message arrives. */
        private @Nullable Destination dest;
        /** The predicted velocity, stepped by the rule and written back to the player each tick. */
        private Vec3 velocity = Vec3.ZERO;

        MoveContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onMessage(String channel, CompoundTag data) {
            // New destination; the predicted velocity restarts from the player's current motion.
            if ("target".equals(channel)) {
                // A target message without a point sets dest to null, which halts prediction until
                // a valid target arrives.
                dest = Destination.read(data);
                LocalPlayer player = Minecraft.getInstance().player;
                // Seeding from the player's current motion keeps a retarget from snapping the
                // velocity back to zero.
                if (player != null) velocity = player.getDeltaMovement();
            }
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Prediction runs only for an alive context with a destination while the player is not
            // riding. Otherwise the player's motion is left untouched.
            if (dest == null || player == null || getState() != State.ALIVE || player.isPassenger()) return;
            // Actual displacement since the previous tick's position.
            Vec3 actual = player.position().subtract(player.xo, player.yo, player.zo);
            velocity = MagMovementRules.step(velocity, actual, player.position(), dest.resolve(player.level()));
            player.setDeltaMovement(velocity);
            // Reset every tick so the distance fallen during flight does not accumulate.
            player.resetFallDistance();
        }

    }

    private static final class Visual {
        final Player caster;
        final int contextId;
        final EntityLoopSound sound;
        final ContinuousArcEffect arc;
        Destination dest;
        int sinceUpdate;

        Visual(Player caster, int contextId, Destination dest) {
            this.caster = caster;
            this.contextId = contextId;
            this.dest = dest;
            this.sound = new EntityLoopSound(ModSounds.MOVE_LOOP.get(), SoundSource.PLAYERS,
                    caster, LOOP_VOLUME);
            Minecraft.getInstance().getSoundManager().play(sound);
            // Thin continuous arc from the caster to the destination.
            this.arc = ArcEffects.spawn(new ContinuousArcEffect(caster, ArcPatterns.thinContinuousArc(),
                    MagMovementClient.ARC_ORIGIN_HEIGHT, this::arcEnd).wiggle(1.0, 0.1, 0.6));
        }

        private Vec3 arcEnd(Entity owner) {
            // dest is never null here: the constructor and every update take a Destination that
            // read() returned non-null.
            Vec3 end = dest.resolve(owner.level());
            // Beyond 40 blocks the arc collapses onto its origin instead of stretching.
            Vec3 from = owner.position().add(0.0, ARC_ORIGIN_HEIGHT, 0.0);
            // For example, a destination 45 blocks from the arc origin returns the origin itself.
            // At exactly 40 the arc is still drawn.
            return end.distanceTo(from) > 40.0 ? from : end;
        }

        void stop() {
            sound.finish();
            arc.stop();
        }
    }
}
