package com.bribevan.client.electromaster;

import com.bribevan.ability.electromaster.ArcGenSkill;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.ArcPatterns;
import com.bribevan.client.effect.ContinuousArcEffect;
import com.bribevan.client.effect.SurroundArcEffect;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the Charging skill. The skill only networks state updates (target block and
 * item/self mode); the client owns the visuals and tears them down on stop or timeout.
 *
 * <p>Item charging wraps a surround arc around the player. Self charging draws a continuous arc
 * along the player's look plus a surround marker on the targeted block.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ChargingClient {
    /** Arc origin height above the caster's feet. */
    private static final double ARC_ORIGIN_HEIGHT = 1.6;

    private static final float LOOP_VOLUME = 0.3F;
    /** Ticks without a state update (~2 s) before a vanished context's visuals are torn down. */
    private static final int STATE_TIMEOUT = 40;

    private static final Map<Integer, Visual> ACTIVE = new HashMap<>(); // by caster id

    private ChargingClient() {}

    static void handle(Player caster, int contextId, String channel, CompoundTag data) {
        if ("state".equals(channel)) {
            boolean itemMode = data.getBoolean("item");
            Visual visual = ACTIVE.get(caster.getId());
            // A new visual is built when the context, the mode or the player object changes,
            // because reusing one would keep the wrong arc set or a stale caster. The old one is
            // stopped first so its sound and arcs don't linger.
            if (visual == null || visual.contextId != contextId || visual.itemMode != itemMode
                    || visual.caster != caster) {
                if (visual != null) visual.stop();
                visual = new Visual(caster, contextId, itemMode);
                ACTIVE.put(caster.getId(), visual);
            }
            // Every state message restarts the timeout count, even when the target is unchanged.
            visual.sinceUpdate = 0;
            // Without a "target" key the marker is hidden. In item mode the target is ignored.
            visual.setTarget(data.contains("target") ? BlockPos.of(data.getLong("target")) : null);
        } else if ("stop".equals(channel)) {
            Visual visual = ACTIVE.get(caster.getId());
            // A stop for an older context is ignored, so it cannot tear down the visuals of a
            // newer charge by the same caster.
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
        // Walks with an explicit iterator so entries can be removed during the walk.
        Iterator<Visual> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Visual visual = it.next();
            // With a limit of 40, the visual is torn down on the 41st tick without an update.
            visual.sinceUpdate++;
            // Tear down visuals whose updates stopped, whose caster is gone, or whose caster is
            // no longer in the current level.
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

    /** Arc target: the ray's hit (entity eye or block). Misses point 15 blocks down the look. */
    private static Vec3 arcEnd(Entity owner) {
        // The only arc using this is built with the caster as owner, which is always a Player.
        Player player = (Player) owner;
        HitResult hit = ArcGenSkill.trace(player, 15.0F);
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.getEntity().getEyePosition();
        }
        // Anything that is neither an entity hit nor a block hit falls through to the
        // look-direction point. For example, with the eyes at y=65 looking straight down at
        // nothing, the end is at y=50.
        if (hit.getType() == HitResult.Type.BLOCK) {
            return hit.getLocation();
        }
        return player.getEyePosition().add(player.getViewVector(1.0F).scale(15.0));
    }

    private static final class Visual {
        final Player caster;
        final int contextId;
        final boolean itemMode;
        final EntityLoopSound sound;
        final @Nullable ContinuousArcEffect arc; // null in item mode
        final SurroundArcEffect surround; // item mode: around the player, self charge: on the target block
        int sinceUpdate;

        Visual(Player caster, int contextId, boolean itemMode) {
            this.caster = caster;
            this.contextId = contextId;
            this.itemMode = itemMode;
            this.sound = new EntityLoopSound(ModSounds.CHARGE_LOOP.get(), SoundSource.PLAYERS,
                    caster, LOOP_VOLUME);
            Minecraft.getInstance().getSoundManager().play(sound);
            if (itemMode) {
                this.arc = null;
                this.surround = ArcEffects.spawn(SurroundArcEffect.aroundEntity(caster));
            } else {
                this.arc = ArcEffects.spawn(new ContinuousArcEffect(caster, ArcPatterns.chargingArc(),
                        ARC_ORIGIN_HEIGHT, ChargingClient::arcEnd).wiggle(0.8, 0.2, 0.8));
                // Block marker starts hidden and shows only once a target block arrives.
                this.surround = ArcEffects.spawn(SurroundArcEffect.onBlock(caster.level(), caster.position()));
                // Spawned at the caster's position only so it exists. It stays hidden until
                // setTarget receives a block.
                surround.setDraw(false);
            }
        }

        /** Self charging moves the surround to the target block; null hides it. */
        void setTarget(@Nullable BlockPos pos) {
            if (itemMode) return; // item wrap stays on the player
            if (pos == null) {
                surround.setDraw(false);
            } else {
                // For example, block (3, 64, -2) gives (3.5, 64, -1.5), the centre of its bottom
                // face.
                surround.moveTo(Vec3.atBottomCenterOf(pos));
                surround.setDraw(true);
            }
        }

        void stop() {
            sound.finish();
            if (arc != null) arc.stop();
            surround.stop();
        }
    }
}
