package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client effect manager for arcs. {@link #spawnWeakArc} emits the procedural arc
 * ({@link ArcEffect}); the live list ticks on {@link ClientTickEvent.Post} and draws after
 * particles with the custom {@link ArcRenderType}.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ArcEffects {

    public static final ResourceLocation LINE_SEGMENT_TEXTURE = ResourceLocation.fromNamespaceAndPath("bribevan",
            "textures/effect/arc/line_segment.png");

    /**
     * Shared and unsynchronized: spawn, tick and render must all run on the client thread.
     */
    private static final List<LiveArc> ACTIVE = new ArrayList<>();
    private static final Random RANDOM = new Random();

    private ArcEffects() {}

    /** Spawns the weak arc emitting from the shooter's eye. */
    public static ArcEffect spawnWeakArc(Player shooter, float length) {
        // The float length is widened to double; the effect only draws segments whose start x is
        // within it.
        return spawn(new ArcEffect(shooter, ArcPatterns.weakArc(), length)
                .life(10).wiggle(0.7, 0.1, 0.4));
    }

    /** Adds an externally-built {@link LiveArc} to the active list. */
    public static <T extends LiveArc> T spawn(T effect) {
        ACTIVE.add(effect);
        return effect;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused nothing ticks, so age and flicker freeze until play resumes.
        if (ACTIVE.isEmpty() || mc.isPaused()) {
            return;
        }
        Iterator<LiveArc> it = ACTIVE.iterator();
        while (it.hasNext()) {
            LiveArc e = it.next();
            // Discard effects from another level or whose lifetime has ended.
            if (e.level() != mc.level || !e.tick(RANDOM)) {
                // Removal goes through the iterator to avoid a ConcurrentModificationException
                // during the loop.
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draw once per frame, at the after-particles stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One render type serves every effect, so all arcs share the line-segment texture and must
        // write to this one consumer.
        RenderType type = ArcRenderType.arc(LINE_SEGMENT_TEXTURE);
        VertexConsumer consumer = buffers.getBuffer(type);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        for (LiveArc e : ACTIVE) {
            // Checked again here because the level can change between the last tick and this
            // frame.
            if (e.level() == mc.level) {
                e.render(poseStack, consumer, camera, partialTick, RANDOM);
            }
        }
        // Flush only this type now, so arcs are drawn at this stage and not in some later batch.
        buffers.endBatch(type);
    }

    /** Drop effects from a previous world on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }
}
