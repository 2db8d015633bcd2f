package com.bribevan.client.hud;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side Scatter Bomb charge state (cap 200 ticks). Every teardown
 * converges on {@link #reset} (logout included).
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ScatterChargeState {
    private ScatterChargeState() {}

    /** 0.3s fade-out after release (tick counters, wall-clock alpha only). */
    private static final long FADE_MS = 300;

    private static boolean active;
    private static boolean ended;
    private static long endMs;
    private static int ticks;

    /** Charge start: re-arm from full opacity. */
    public static void start() {
        // endMs is left as is; it is only read once ended is true.
        active = true;
        ended = false;
        ticks = 0;
    }

    /** Charge end: fade out rather than disappear. */
    public static void end() {
        // Also does nothing before start, so no fade runs without a charge.
        if (!active || ended) return;  // idempotent
        ended = true;
        endMs = Util.getMillis();
    }

    /** Immediate removal without a fade. */
    public static void reset() {
        active = false;
        ended = false;
        ticks = 0;
    }

    public static boolean isShown() {return active && alpha() > 0f;}

    /** True once {@link #end} has fired. */
    public static boolean hasEnded() {return ended;}

    public static int ticks() {
        return ticks;
    }

    /** Visual fill: {@code ticks} plus the render partial tick while charging. */
    public static float smoothTicks(float partialTick) {
        // After release the fill freezes at the last whole tick. While charging, the cap of 200
        // keeps the partial tick from overshooting.
        return ended ? ticks : Math.min(200, ticks + partialTick);
    }

    /** 1 while charging; after release it fades over {@link #FADE_MS}
     *  by wall-clock time. {@link #isShown} reports false at 0. */
    public static float alpha() {
        // Worked example: 150ms after release gives 0.5. It reaches 0 at 300ms and stays there.
        return ended ? Math.max(0f, 1f - (Util.getMillis() - endMs) / (float) FADE_MS) : 1f;
    }

    /** Drop any charge state when leaving the world/server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /** +1 tick per client tick while charging, skipped while the game is paused;
     *  after the fade-out ends the state is reset. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While paused, both ticking and the post-fade reset wait. alpha follows wall-clock time,
        // so the fade itself still completes on screen.
        if (!active || Minecraft.getInstance().isPaused()) return;
        if (ended) {
            if (Util.getMillis() - endMs > FADE_MS) reset();
            return;
        }
        // Counting stops at the 200-tick cap.
        if (ticks < 200) ticks++;
    }
}
