package com.bribevan.client.hud;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client lifetime of the Intensify charge bar: grows charge ticks, then fades out after release. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class IntensifyChargeState {
    private static final long FADE_MS = 300;

    private static boolean active, ended;
    private static long endMs;
    private static int ticks;

    private IntensifyChargeState() {}

    /** Intensify just started: bar shows, charge from zero. */
    public static void start() {
        active = true;
        ended = false;
        ticks = 0;
    }

    /** Intensify ended: bar fades out. */
    public static void end() {
        // Only the first end() of an active charge sets endMs, so repeated calls don't restart the
        // fade.
        if (active && !ended) {
            ended = true;
            endMs = Util.getMillis();
        }
    }

    public static void reset() {
        active = false;
        ended = false;
        ticks = 0;
    }

    public static boolean isShown() {
        return active && alpha() > 0f;
    }

    /** True once {@link #end()} ran — the bar is fading out (still rendered). */
    public static boolean hasEnded() {
        return ended;
    }

    public static int ticks() {
        return ticks;
    }

    /** Charge ticks with sub-tick render interpolation (frozen while ended). */
    public static float smoothTicks(float partialTick) {
        // Capped at 100 so interpolation never draws past the full bar.
        return ended ? ticks : Math.min(100f, ticks + partialTick);
    }

    /** Bar opacity: fully visible while active, fading out after end. */
    public static float alpha() {
        // Wall-clock fade, so it keeps running while paused: 150 ms after end gives 0.5.
        return ended ? Math.max(0f, 1f - (Util.getMillis() - endMs) / (float) FADE_MS) : 1f;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Pausing freezes charge growth and postpones the reset, but not the alpha fade.
        if (!active || Minecraft.getInstance().isPaused()) {
            return;
        }
        if (ended) {
            // Once the fade has run out, reset() clears active so isShown() stays false.
            if (Util.getMillis() - endMs > FADE_MS) {
                reset();
            }
        } else if (ticks < 100) {
            ticks++;
        }
    }
}
