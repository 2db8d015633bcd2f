/*
 * Client-side cosmetics for a Thunderclap channel. `handle` reacts to "start" and "stop" messages.
 * On start it gives each caster a bold surround-arc aura, and for the local player it also creates
 * a ripple that tracks the aimed surface point. Each client tick ages both and resamples the
 * ripple's aim point. The level renderer then draws the ripple's rings between the last two
 * samples. All state lives in static fields, and logout and respawn clear it.
 */
package com.bribevan.client.electromaster;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.electromaster.ThunderclapRules;
import com.bribevan.ability.electromaster.ThunderclapSkill;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.SurroundArcEffect;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ThunderclapClient {
    /** Ticks the aura lingers after the channel stops (matches {@code stopIn} fade). */
    private static final int AURA_LINGER_TICKS = 10;
    /** Self-stop if no stop arrives. */
    private static final int SAFETY_TICKS = 100;
    /** Ring tint. */
    private static final int RIPPLE_GRAY = 0xCC;
    /** Ring peak opacity. */
    private static final float RIPPLE_BASE_ALPHA = 0.7f;

    /** Bold surround arcs per casting player, keyed by entity id. */
    private static final Map<Integer, Aura> AURAS = new HashMap<>();
    /** The expanding rings around the local aimed surface point. */
    @Nullable
    private static Ripple ripple;

    private ThunderclapClient() {}

    /** Starts or stops the cosmetics of one Thunderclap channel. */
    static void handle(Player caster, int contextId, String channel, CompoundTag data) {
        // Only the local player gets a ripple, since the aim point is sampled from the local
        // caster.
        boolean local = caster == Minecraft.getInstance().player;
        if ("start".equals(channel)) {
            // A restart stops the earlier aura at once, so two arc effects never run for one
            // caster.
            var prev = AURAS.remove(caster.getId());
            if (prev != null) {
                prev.effect.stop();
            }
            AURAS.put(caster.getId(), new Aura(contextId,
                    ArcEffects.spawn(SurroundArcEffect.boldAround(caster))));
            if (local) {
                ripple = new Ripple(contextId, caster, ThunderclapSkill.aim(caster));
            }
        } else if ("stop".equals(channel)) {
            var aura = AURAS.get(caster.getId());
            // A stop whose contextId differs is ignored. For example, after start 4 then start 5,
            // a late stop 4 leaves aura 5 running.
            if (aura != null && aura.contextId == contextId) {
                AURAS.remove(caster.getId());
                // stopIn, not stop: the arcs fade out instead of vanishing.
                aura.effect.stopIn(AURA_LINGER_TICKS);
            }
            if (local && ripple != null && ripple.contextId == contextId) {
                ripple = null;
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Nothing ages or moves while the game is paused.
        if (mc.isPaused()) {
            return;
        }
        // Each aura ages one tick. If no stop arrives, the aura reaches age 101 and is stopped
        // outright rather than faded.
        AURAS.values().removeIf(aura -> {
            aura.age++;
            if (aura.age > SAFETY_TICKS) {
                aura.effect.stop();
                return true;
            }
            return false;
        });
        var r = ripple;
        if (r != null) {
            r.age++;
            // The ripple is dropped after the safety limit, when `mc.player` is no longer its
            // caster, or when the caster's level differs from the client's.
            if (r.age > SAFETY_TICKS || r.caster != mc.player || r.caster.level() != mc.level) {
                ripple = null;
            } else {
                // Shifting the old point into prevPoint before resampling gives rendering a
                // one-tick span to interpolate across.
                r.prevPoint = r.point;
                r.point = ThunderclapSkill.aim(r.caster);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        var r = ripple;
        // Drawing happens once per frame, in the AFTER_LEVEL stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || r == null) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level == null || r.caster.level() != mc.level) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The pose carries only the view matrix, so the vertices are built camera-relative by
        // subtracting the camera position below.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f pose = poseStack.last().pose();
        Vec3 cam = event.getCamera().getPosition();
        // Lerping between the two aim samples smooths the per-tick move step.
        Vec3 at = r.prevPoint.lerp(r.point, partial).subtract(cam);
        // Time is in seconds at 20 ticks each. For example, age 10 with partial 0.5 gives 0.525.
        double t = (r.age + partial) / 20.0;

        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RippleRenderType.RIPPLE);
        for (int i = 0; i < ThunderclapRules.RIPPLE_OFFSETS.length; i++) {
            double p = ThunderclapRules.ripplePhase(t, i);
            // For example, a ring alpha of 1.0 gives (int)(1.0 × 0.7 × 255) = 178. Rings whose
            // alpha truncates to 0 add no vertices.
            int alpha = (int) (ThunderclapRules.rippleAlpha(p) * RIPPLE_BASE_ALPHA * 255.0);
            if (alpha <= 0) {
                continue;
            }
            // Each ring is a horizontal square of side rippleSize, centred on the aimed point and
            // raised by rippleHeight.
            float half = (float) (ThunderclapRules.rippleSize(p) / 2.0);
            float x = (float) at.x;
            float y = (float) (at.y + ThunderclapRules.rippleHeight(p));
            float z = (float) at.z;
            vertex(consumer, pose, x - half, y, z - half, 0f, 0f, alpha);
            vertex(consumer, pose, x - half, y, z + half, 0f, 1f, alpha);
            vertex(consumer, pose, x + half, y, z + half, 1f, 1f, alpha);
            vertex(consumer, pose, x + half, y, z - half, 1f, 0f, alpha);
        }
        // Flushing the batch here submits the ring quads within this stage.
        bufferSource.endBatch(RippleRenderType.RIPPLE);
    }

    private static void vertex(VertexConsumer c, Matrix4f pose, float x, float y, float z,
                               float u, float v, int alpha) {
        // All vertices use one gray; only alpha varies per ring.
        c.addVertex(pose, x, y, z).setUv(u, v).setColor(RIPPLE_GRAY, RIPPLE_GRAY, RIPPLE_GRAY, alpha);
    }

    /** Drop every channel's cosmetics with the world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Effects are stopped immediately, with no fade, because the world is going away.
        AURAS.values().forEach(aura -> aura.effect.stop());
        AURAS.clear();
        ripple = null;
    }

    /** A respawn makes the local ring stale. */
    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        ripple = null;
    }

    /**
     * The aura keeps its contextId so `handle` can match stops, and its age counts ticks for the
     * safety stop.
     */
    private static final class Aura {
        final int contextId;
        final SurroundArcEffect effect;
        int age;

        Aura(int contextId, SurroundArcEffect effect) {
            this.contextId = contextId;
            this.effect = effect;
        }
    }

    /**
     * Only the local player's ripple exists, and only one at a time; a new start replaces it.
     */
    private static final class Ripple {
        final int contextId;
        final Player caster;
        /** Two successive aim samples lerped between for smooth movement. */
        Vec3 prevPoint;
        Vec3 point;
        int age;

        Ripple(int contextId, Player caster, Vec3 point) {
            this.contextId = contextId;
            this.caster = caster;
            // Both samples start equal, so the first frames draw the ring still at the initial
            // point.
            this.prevPoint = point;
            this.point = point;
        }
    }
}
