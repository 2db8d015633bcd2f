/*
 * Keeps the client's active rays in one static list. `spawn` appends to it, and the client tick
 * handler advances and prunes it through `RayRenderer.tick` unless the game is paused. The
 * level-render handler draws the rays once per frame at the after-particles stage, and logging out
 * clears the list.
 */
package com.bribevan.client.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side list of active rays, ticked and drawn each frame.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class RayEffects {
    private RayEffects() {
    }

    private static final List<RayEffect> RAYS = new ArrayList<>();
    /**
     * Shared by wiggle targets and glow flicker.
     */
    private static final Random RANDOM = new Random();

    public static void spawn(RayEffect ray) {
        RAYS.add(ray);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, ages stop advancing, so rays neither expire nor wiggle.
        if (mc.isPaused() || RAYS.isEmpty()) {
            return;
        }
        RayRenderer.tick(RAYS, mc.level, RANDOM);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this filter draws rays exactly once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RAYS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RayRenderer.render(RAYS, mc.level, event.getPoseStack().last(),
                mc.renderBuffers().bufferSource(), event.getCamera().getPosition(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false), RANDOM);
    }

    /** Drops all rays when leaving the world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RAYS.clear();
    }
}
